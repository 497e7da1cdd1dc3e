/*
 * Asks _shouldStartLoading about a URL for a view tag and stores the answer in the first slot of a
 * shared array.
 */
package org.cocos2dx.beldabex;

import java.util.concurrent.CountDownLatch;

class ShouldStartLoadingWorker implements Runnable {
    private CountDownLatch mLatch;
    private boolean[] mResult;

    private final int mViewTag;
    private final String mUrlString;

    ShouldStartLoadingWorker(CountDownLatch latch, boolean[] result, int viewTag, String urlString) {
        mLatch = latch;
        mResult = result;

        mViewTag = viewTag;
        mUrlString = urlString;
    }

    @Override
    public void run() {
        mResult[0] = MXWebViewHelper._shouldStartLoading(mViewTag, mUrlString);
        // Counts down only after the write, so a thread waiting on the latch reads the stored
        // answer.
        mLatch.countDown();
    }
}
