package org.cocos2dx.beldabex;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Writes its outcome into result[0] before counting down the latch, so a thread that awaits the
 * latch reads the final value.
 */
class DownloadFile implements Runnable {
    DownloadFile(CountDownLatch latch, boolean[] result, String fileUrl,
            String fileName) {
        mLatch = latch;
        mResult = result;
        mFileUrl = fileUrl;
        mFileName = fileName;
    }

    public void run() {
        mResult[0] = downloadFile();
        mLatch.countDown();
    }

    private boolean downloadFile() {
        Log.d("DownloadFile", "File URL:  " + mFileUrl);
        Log.d("DownloadFile", "File Name: " + mFileName);
        File file = new File(mFileName);
        try {
            // Any existing file is replaced by an empty one before downloading. This returns false
            // when that empty file cannot be created or the download fails.
            if (file.exists())
                file.delete();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return FileDownloader.downloadFile(mFileUrl, file);
    }

    private CountDownLatch mLatch;
    private boolean[] mResult;
    private final String mFileUrl;
    private final String mFileName;
}
