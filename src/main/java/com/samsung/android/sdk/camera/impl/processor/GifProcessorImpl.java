/*
 * Encodes a list of equally sized ARGB_8888 bitmaps into one animated GIF, off the caller's
 * thread. initialize starts a handler thread and a fixed thread pool. requestMultiProcess checks
 * the frames, marks one job as in flight under mLock, and posts a runnable to the handler thread.
 * That runnable hands each frame to the pool, writes the results back in list order, and sends the
 * bytes or an error code through the registered callback handler. deinitialize waits on mLock
 * until that job clears, then shuts down the pool and the thread. Only the frame duration and
 * still size are configurable, and setParameters range-checks both.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.AnimatedGifEncoder;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The implement of {@link SCameraGifProcessor} based on {@link AnimatedGifEncoder}<p>
 * We use a thread pool to process GIF image, which size fixed to {@link Runtime#availableProcessors}.<p>
 * But in {@link #requestMultiProcess(List)} we will still asynchronous post the processing and return immediately<p>
 * Make sure Do not call {@link #requestMultiProcess(List)} repeatedly<p>
 */
public final class GifProcessorImpl extends SCameraGifProcessor {
    private static final String TAG = "SEC_SDK/GifProcessorImpl";

    /**
     * Handler thread that runs the posted encoding job; it is created in initialize and stopped in
     * deinitialize.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Handler mCallbackHandler;
    private EventCallback mEventCallback;

    /**
     * Pool that computes per-frame data in parallel; it exists only between initialize and
     * deinitialize.
     */
    private ExecutorService mExecutorService;
    /**
     * Monitor guarding mProcessing: deinitialize waits on it and the job's finally block notifies
     * it.
     */
    private final Object mLock = new Object();

    // Guarded by mLock
    private boolean mProcessing = false;

    private ProcessorParameterImpl mParameters;

    public GifProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);

        // Passes the class SCameraGifProcessor, not this class, so the wrapper works against the
        // superclass.
        mParameters = new ProcessorParameterImpl(this.getClass().getSuperclass());

        // Set default
        mParameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 100);
        // With this default, every bitmap must be exactly 320x240 unless setParameters changes
        // STILL_SIZE.
        mParameters.set(SCameraProcessor.STILL_SIZE, new Size(320, 240));

        // Lists only these two keys as available in the native parameter.
        mParameters.getNativeParameter().set(NativeProcessorParameters.AVAILABLE_KEY_LIST,
                new String[]{SCameraGifProcessor.GIF_FRAME_DURATION.getName(), SCameraGifProcessor.STILL_SIZE.getName()});
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        startBackgroundThread();

        // One worker per available processor; on an 8-core device, up to 8 frames are processed at
        // once.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        synchronized (mLock) {
            // The loop re-checks the flag after every wakeup, and an interrupt is ignored, so this
            // returns only once the posted job's finally has cleared mProcessing.
            while (mProcessing) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                }
            }

            SDKUtil.Log.v(TAG, "Wait processing done.");
        }

        // shutdown lets already submitted frame tasks finish; the wait below is bounded to 2
        // seconds, and its result is not checked.
        mExecutorService.shutdown();

        try {
            mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        // Drops any pending posts, then quits and joins the handler thread.
        stopBackgroundThread();

        setInitialized(false);
    }

    @Override
    protected void performClose() {
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        // Returns a fresh wrapper around mParameters' native parameter on every call.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), this.getClass().getSuperclass());
    }

    @Override
    public synchronized void setParameters(SCameraProcessorParameter parameters) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(parameters, "SCameraProcessorParameter must not null");

        if (!(parameters instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        try {
            ProcessorParameterImpl internalParams = (ProcessorParameterImpl) parameters;

            Size stillSize = internalParams.get(SCameraGifProcessor.STILL_SIZE);
            Integer frameDuration = internalParams.get(SCameraGifProcessor.GIF_FRAME_DURATION);

            Precondition.checkNotNull(stillSize, "STILL_SIZE must not null");
            Precondition.checkNotNull(frameDuration, "GIF_FRAME_DURATION must not null");
            // The frame duration must lie between 10 and 60000 (1 * 60 * 1000); the default of 100
            // passes.
            Precondition.checkArgumentInRange(frameDuration.intValue(), 10, 1 * 60 * 1000, "GIF_FRAME_DURATION");

            // Width and height are each checked against 1..1024, so for example 1280x720 is
            // rejected on its width.
            Precondition.checkArgumentInRange(stillSize.getWidth(), 1, 1024, "STILL_SIZE");
            Precondition.checkArgumentInRange(stillSize.getHeight(), 1, 1024, "STILL_SIZE");

            // Both values are stored only after every check has passed, so any failure leaves the
            // previous values in place.
            mParameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, frameDuration);
            mParameters.set(SCameraGifProcessor.STILL_SIZE, stillSize);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("setParameters failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void requestMultiProcess(final List<Bitmap> data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null");
        Precondition.checkCollectionElementsNotNull(data, "data");
        if (data.isEmpty()) {
            throw new IllegalArgumentException("data must not empty");
        }

        // Read once here and captured by the runnable, so a setParameters call after this point
        // does not affect the job already posted.
        final Size stillSize = mParameters.get(SCameraGifProcessor.STILL_SIZE);
        final int frameDuration = mParameters.get(SCameraGifProcessor.GIF_FRAME_DURATION);

        // Check if bitmaps are valid
        for (Bitmap bitmap : data) {
            Size bitmapSize = new Size(bitmap.getWidth(), bitmap.getHeight());

            // Each frame must be ARGB_8888 and exactly stillSize. desc names the format only when
            // the size matches: 320x240 RGB_565 reports "format is invalid", while 640x480 reports
            // "size is invalid".
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmapSize.equals(stillSize)) {
                String desc = bitmapSize.equals(stillSize) ? "format is invalid." : "size is invalid";
                SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format %s is not valid, %s",
                        bitmapSize.getWidth(), bitmapSize.getHeight(), bitmap.getConfig().toString(), desc));
                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format %s is not valid, %s",
                        bitmapSize.getWidth(), bitmapSize.getHeight(), bitmap.getConfig().toString(), desc));
            }
        }

        // Check-and-set under mLock allows one job at a time; a second call throws until the first
        // job's finally clears the flag.
        synchronized (mLock) {
            if (mProcessing) {
                throw new RuntimeException("requestProcess fail. previous requestMultiProcess not finished.");
            }

            mProcessing = true;

            SDKUtil.Log.v(TAG, "Post Processing runnable.");
        }

        // post returns at once; the encoding runs on the handler thread, and the result arrives
        // only through the event callback.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                SDKUtil.Log.v(TAG, "Processing started.");

                boolean result = false;

                try {
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();

                    final AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                    encoder.setDelay(frameDuration);
                    // 0: play forever
                    encoder.setRepeat(0);
                    encoder.setSize(stillSize.getWidth(), stillSize.getHeight());

                    // Now starting processing
                    result = encoder.start(output);

                    List<Future<AnimatedGifEncoder.FrameData>> futures = new ArrayList<Future<AnimatedGifEncoder.FrameData>>();

                    for (int i = 0; i < data.size(); i++) {
                        final int index = i;

                        final Bitmap frame = data.get(i);

                        // Each frame is submitted together with its index and the shared encoder.
                        futures.add(mExecutorService.submit(new Callable<AnimatedGifEncoder.FrameData>() {
                            @Override
                            public AnimatedGifEncoder.FrameData call() throws Exception {
                                return AnimatedGifEncoder.processFrame(encoder, frame, index);
                            }
                        }));
                    }

                    // Wait for all done
                    for (Future<AnimatedGifEncoder.FrameData> future : futures) {
                        // Futures are read in submission order, so frames are written in list
                        // order whatever order they finish in. get blocks, and a frame task that
                        // failed throws here into the catch below.
                        AnimatedGifEncoder.FrameData frameData = future.get();

                        if (frameData == null) {
                            throw new RuntimeException("No frmaedata.");
                        }

                        // A false return from one write makes the whole result false, but the
                        // remaining frames are still written.
                        result &= encoder.writeFrame(frameData);
                    }

                    result &= encoder.finish();

                    if (result) {
                        // With no callback registered, the encoded bytes are dropped. Both are
                        // read once, so clearing the callback cannot empty them under the
                        // posted runnable.
                        final EventCallback callback = mEventCallback;
                        final Handler handler = mCallbackHandler;
                        if (callback != null && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProcessCompleted(output.toByteArray());
                                }
                            });
                        }
                    } else {
                        // Routes an encoder failure into the catch below, so the caller gets
                        // onError instead of silence.
                        throw new RuntimeException("Fail to processing.");
                    }
                } catch (Throwable t) {
                    // Any Throwable, including a failed frame task, is logged and reported as
                    // error code 5003 through the callback handler, if one is set.
                    SDKUtil.Log.e(TAG, "Processing error.", t);

                    final EventCallback callback = mEventCallback;
                    final Handler handler = mCallbackHandler;
                    if (callback != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(5003);
                            }
                        });
                    }
                } finally {
                    // Runs on every path: it clears the in-flight flag and wakes a deinitialize
                    // that may be waiting in its loop.
                    synchronized (mLock) {
                        mProcessing = false;

                        SDKUtil.Log.v(TAG, "Processing done.");

                        mLock.notifyAll();
                    }
                }
            }
        });

    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        // The handler actually used is whatever checkHandler returns for this callback.
        handler = checkHandler(handler, callback);

        // A null callback clears both fields, so later results are dropped.
        if (callback != null) {
            mCallbackHandler = handler;
            mEventCallback = callback;
        } else {
            mCallbackHandler = null;
            mEventCallback = null;
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("DOF_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // Pending posts are removed before quitting, so a job queued but not yet started is
            // discarded.
            mBackgroundHandler.removeCallbacksAndMessages(null);

            mBackgroundThread.quitSafely();
            try {
                // The fields are nulled only if join completes; an interrupt leaves them set.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
