/*
 * Accepts a list of still images of one configured size and format, tells a native multi-frame
 * processor how many are coming, then sends each one, relaying what native returns to a
 * caller-registered callback as an Image. Parameters live on the native side: the constructor sets
 * camera id 0 and re-reads them, and setParameters pushes and re-reads them, refreshing the
 * allowed image count. initialize fixes the still size and formats from the cached parameters and
 * starts a worker thread for native; requestMultiProcess needs that state, and deinitialize
 * releases it. nativeEventCallback posts results and errors onto the handler given to
 * setEventCallback.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraLowLightProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class LowLightProcessorImpl extends SCameraLowLightProcessor {
    private static final String TAG = "SEC_SDK/" + LowLightProcessorImpl.class.getSimpleName();
    private final NativeProcessor nativeProcessor;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private Handler callbackHandler;
    private ProcessorParameterImpl processorParameters;

    /**
     * Set only in initialize from the cached parameters; requestMultiProcess compares each input
     * image against the input format and stillSize, and results are built with the output format.
     */
    private int stillInputFormat;
    private int stillOutputFormat;
    private Size stillSize;
    /**
     * Bounds on how many images one request may contain, taken from native in the constructor and
     * after each setParameters.
     */
    private Range<Integer> multiInputCountRange;

    private ByteBufferHelper byteBufferHelper;
    /**
     * Written together with callbackHandler in setEventCallback; a null pair means native events
     * are dropped.
     */
    private SCameraLowLightProcessor.EventCallback eventCallback;

    /**
     * Acts only on MSG_STILL and MSG_ERROR; other messages are ignored. The registered callback
     * runs only through runnables posted to callbackHandler.
     */
    private NativeProcessor.NativeEventCallback nativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(final int msg, final int arg1, final int arg2, final ByteBuffer buffer) {
            // Events that arrive while no callback is registered are dropped, not queued for later
            // delivery. Both are read once, so clearing the callback cannot empty them under a
            // posted runnable.
            final SCameraLowLightProcessor.EventCallback eventCallback = LowLightProcessorImpl.this.eventCallback;
            final Handler callbackHandler = LowLightProcessorImpl.this.callbackHandler;
            if (eventCallback != null && callbackHandler != null) {
                if (msg == NativeProcessor.MSG_STILL) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The native buffer becomes an Image in the output format at the size
                            // captured by initialize, created on the callback thread when the
                            // runnable runs.
                            Image image = ProcessorImageUtil.createInstance(buffer, stillOutputFormat, stillSize.getWidth(),
                                    stillSize.getHeight());
                            eventCallback.onProcessCompleted(image);
                        }
                    };
                    callbackHandler.post(runnable);
                } else if (msg == NativeProcessor.MSG_ERROR) {
                    // arg2 is only logged; the caller receives arg1 alone.
                    SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            eventCallback.onError(arg1);
                        }
                    };
                    callbackHandler.post(runnable);
                }
            }
        }
    };

    public LowLightProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
        NativeProcessorParameters nativeProcessorParameter = new NativeProcessorParameters();
        // The superclass's supported sizes are passed as the native size list when the native
        // processor is created.
        nativeProcessorParameter.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);

        nativeProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.lls", nativeProcessorParameter);

        nativeProcessor.setNativeEventCallback(nativeEventCallback);
        processorParameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), getClass().getSuperclass());
        // Camera id 0 is set on the native-backed copy and pushed to native before the cache is
        // rebuilt.
        processorParameters.set(SCameraProcessor.CAMERA_ID, 0);
        nativeProcessor.setParameters(processorParameters.getNativeParameter());

        // Rebuilding the cache from native means any value native adjusted during the set is what
        // later reads see, including the count range.
        processorParameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), getClass().getSuperclass());
        multiInputCountRange = processorParameters.get(MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        stillSize = processorParameters.get(SCameraProcessor.STILL_SIZE);
        stillInputFormat = processorParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        stillOutputFormat = processorParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        // The worker thread starts before native initialize because native is given its handler;
        // the buffer helper here is created after native initialize, and the initialized flag is
        // set last.
        startBackgroundThread();
        nativeProcessor.initialize(backgroundHandler);
        byteBufferHelper = new ByteBufferHelper();
        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();
        nativeProcessor.deinitialize();
        stopBackgroundThread();
        byteBufferHelper = null;
        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        // Each call wraps the cached native parameters in a new object typed by the public
        // superclass.
        return new ProcessorParameterImpl(processorParameters.getNativeParameter(), getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter processorParameters) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(processorParameters, "SCameraProcessorParameter must not null");
        // Parameters built by another implementation have no native parameter object to push, so
        // they are refused.
        if (!(processorParameters instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }
        ProcessorParameterImpl processorParameterImpl = (ProcessorParameterImpl) processorParameters;
        nativeProcessor.setParameters(processorParameterImpl.getNativeParameter());

        // The cache is rebuilt from native after the push, so getParameters and the count check
        // follow native's values; the still snapshot does not change until initialize runs again.
        this.processorParameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), getClass().getSuperclass());
        multiInputCountRange = this.processorParameters.get(MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        // The list size must fall within the cached range before elements are checked, e.g. a
        // range of 2 to 4 rejects a list of 5 without inspecting any image.
        Precondition.checkArgumentInRange(data.size(), multiInputCountRange.getLower(), multiInputCountRange.getUpper(), "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data, "data");

        // All images are checked first, so a mismatch anywhere in the list stops the call before
        // the count command or any image reaches native.
        for (Image image : data) {
            Size size = new Size(image.getWidth(), image.getHeight());
            if (image.getFormat() != stillInputFormat || !size.equals(stillSize)) {
                // When the size matches, the mismatch must be the format; otherwise the size is
                // reported, even if the format is wrong too. For example an image of 1280x720
                // against a still size of 4000x3000 reports "size is invalid".
                String error = size.equals(stillSize)?"format is invalid.":"size is invalid";
                SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        size.getWidth(), size.getHeight(), image.getFormat(), error));
                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        size.getWidth(), size.getHeight(), image.getFormat(), error));
            }
        }

        try {
            // Native is told the image count before any image arrives; for a list of 3 it receives
            // the count 3, then 3 still messages.
            nativeProcessor.sendCommand(NativeProcessor.CMD_INPUT_COUNT, data.size(), 0);
            for (Image image : data) {
                // Each image is sent separately as a still message, in list order.
                nativeProcessor.sendToNative(NativeProcessor.MSG_STILL, byteBufferHelper.getByteBuffer(image));
            }
        } catch (RuntimeException e) {
            // Covers failures of both the count command and the image sends; the exception is
            // rethrown unchanged, and anything already sent stays sent.
            SDKUtil.Log.e(TAG, "Process image fail");
            throw e;
        }
    }

    @Override
    public void setEventCallback(SCameraLowLightProcessor.EventCallback eventCallback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();
        // The handler returned by checkHandler is used only when a callback is given.
        Handler eventCallbackHandler = checkHandler(handler, eventCallback);

        if (eventCallback != null) {
            callbackHandler = eventCallbackHandler;
            this.eventCallback = eventCallback;
        } else {
            // Clearing both fields makes later native events be dropped instead of delivered.
            callbackHandler = null;
            this.eventCallback = null;
        }
    }

    @Override
    protected void performClose() {
        // Closes only the native processor; the worker thread is not stopped here.
        nativeProcessor.close();
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("LLS_BG_Thread");
        backgroundThread.start();
        // The looper of this thread backs the handler that initialize gives to native.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets already queued messages finish before the looper exits, and join
            // waits for that; the null check makes a call with no thread a no-op. An interrupted
            // wait leaves the fields set.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
