/*
 * Connects a native haze-removal processor to both preview streaming and single-still requests.
 * The constructor fixes camera id 0 and NV21 stream format, then reads the parameters back from
 * the native side. initialize captures sizes and formats, starts a background thread and a stream
 * thread, creates a YUV ImageReader as the input surface, and initializes the native processor on
 * the background handler. While streaming, each preview image is converted to NV21 in a shared
 * buffer under lock, sent to native, and written to the configured output surface. Still results
 * and errors come back through nativeEventCallback and are posted to the user's handler;
 * setOutputSurface must come before startStreamProcessing.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraHazeRemoveProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;

public final class HazeRemoveProcessorImpl extends SCameraHazeRemoveProcessor {
    private static final String TAG = "SEC_SDK/HazeRemoveProcessorImpl";

    /**
     * Created once in the constructor and released only in performClose, so it outlives
     * initialize/deinitialize cycles.
     */
    private final NativeProcessor nativeProcessor;
    private ProcessorParameterImpl parameters;

    /**
     * Surface type detected on the output surface before it is reconfigured to NV21; it is written
     * back when that surface is released.
     */
    private int surfaceType;

    private ImageReader imageReader;

    private EventCallback eventCallback;
    private Handler callbackHandler;

    /**
     * The next four fields are captured from the parameters at initialize; a later setParameters
     * changes them only on the next initialize.
     */
    private Size streamSize;
    private Size stillSize;
    private int inputFormat;
    private int outputFormat;

    /**
     * NV21 staging buffer for preview frames, allocated on first use and guarded by lock because
     * deinitialize clears it from another thread.
     */
    private ByteBuffer inputBuffer = null;
    private final Object lock = new Object();

    private ByteBufferHelper bufferHelper = null;

    /**
     * Surface that frames are produced into: a private, connected surface wrapping the user's
     * output when the native util version is 2 or higher, otherwise the output itself.
     */
    private Surface internalSurface = null;
    /**
     * The user's surface as passed in, kept for the identity check in setOutputSurface.
     */
    private Surface outputSurface = null;
    private boolean streaming = false;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private HandlerThread streamThread;
    private Handler streamHandler;

    private NativeProcessor.NativeEventCallback nativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(final int msgType, final int arg1, final int arg2, final ByteBuffer byteBuffer) {
            // Events are dropped while no callback is registered; delivery otherwise goes through
            // callbackHandler. Both are read once, so clearing the callback cannot empty them
            // under a posted runnable.
            final EventCallback eventCallback = HazeRemoveProcessorImpl.this.eventCallback;
            final Handler callbackHandler = HazeRemoveProcessorImpl.this.callbackHandler;
            if (eventCallback == null || callbackHandler == null) return;

            // A still result's buffer is wrapped as an Image using outputFormat and the stillSize
            // captured at initialize.
            if (msgType == NativeProcessor.MSG_STILL) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Image image = ProcessorImageUtil.createInstance(byteBuffer,
                                outputFormat, stillSize.getWidth(), stillSize.getHeight());
                        eventCallback.onProcessCompleted(image);
                    }
                };
                callbackHandler.post(runnable);
            } else if (msgType == NativeProcessor.MSG_ERROR) {
                // Errors with arg2 equal to 1 are only logged, as preview errors; all other errors
                // are delivered with arg1 as the code.
                if (arg2 == 1) {
                    SDKUtil.Log.e(TAG, "Error processing preview haze remove(" + arg2 + ")");
                } else {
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

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {

            SDKUtil.Log.v(TAG, "onImageAvailable");
            Image outputImage = null;
            try {
                // acquireLatestImage discards older queued images, so preview frames are skipped
                // under load. It returns null when nothing is queued.
                outputImage = reader.acquireLatestImage();
                if (outputImage == null) {
                    return;
                }
                synchronized (lock) {
                    if (inputBuffer == null) {
                        // NV21 takes width*height*3/2 bytes; for a 1920x1080 stream that is
                        // 2,073,600 * 3 / 2 = 3,110,400 bytes, allocated once and reused.
                        inputBuffer = ByteBuffer.allocateDirect(streamSize.getWidth() * streamSize.getHeight() * 3 / 2); // yuv
                    }
                    try {
                        // Copies the preview image's transform to the internal surface; an
                        // abandoned queue only skips this step.
                        NativeUtil.setTransformImage(internalSurface, outputImage, false);
                    } catch (NativeUtil.BufferQueueAbandonedException e) {
                        SDKUtil.Log.e(TAG, "Skip set transform: BufferQueueAbandoned");
                    }

                    // Converts the flexible YUV image into the NV21 layout that native and
                    // produceFrame expect.
                    NativeUtil.convertFlexibleToNV21(outputImage, inputBuffer);

                    try {
                        // A native failure is only logged, so the frame is still pushed to the
                        // output surface.
                        nativeProcessor.sendToNative(NativeProcessor.MSG_STREAM, inputBuffer);
                    } catch (RuntimeException e) {
                        SDKUtil.Log.e(TAG, "Failed to process preview image");
                    }

                    try {
                        // Writes the contents of inputBuffer to the internal surface as NV21 at
                        // streamSize.
                        NativeUtil.produceFrame(internalSurface, inputBuffer, streamSize.getWidth(), streamSize.getHeight(), ImageFormat.NV21);
                    } catch (NativeUtil.BufferQueueAbandonedException e) {
                        SDKUtil.Log.e(TAG, "Skip update to user surface: BufferQueueAbandoned");
                    }
                }

            } catch (Exception e) {
                SDKUtil.Log.w(TAG, "Failed to handle preview image");
            } finally {
                if (outputImage != null) {
                    // Closing releases the reader slot; with only 3 slots, images left open would
                    // stop new frames from arriving.
                    outputImage.close();
                }
            }
        }
    };

    /**
     * Constructor
     * Setting for haze remove preview processor
     *
     * @param context the context
     * @param supportedSizes supported sizes, used for both still and stream
     */
    public HazeRemoveProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
        NativeProcessorParameters nativeParameters = new NativeProcessorParameters();
        // The same supported sizes serve as both the still and stream size lists.
        nativeParameters.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        nativeParameters.set(NativeProcessorParameters.STREAM_SIZE_LIST, mSupportedSizes);

        nativeProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.haze", nativeParameters);
        nativeProcessor.setNativeEventCallback(nativeEventCallback);

        // The first wrapper exposes the native defaults so the two fixed values can be set. After
        // these are pushed, the wrapper is rebuilt from what native reports.
        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), this.getClass().getSuperclass());

        // Set stream format as YUV420SP and camera id as 0
        parameters.set(SCameraProcessor.CAMERA_ID, 0);
        parameters.set(SCameraProcessor.STREAM_FORMAT, ImageFormat.NV21);
        nativeProcessor.setParameters(parameters.getNativeParameter());

        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), this.getClass().getSuperclass());
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        streamSize = parameters.get(SCameraProcessor.STREAM_SIZE);
        stillSize = parameters.get(SCameraProcessor.STILL_SIZE);
        inputFormat = parameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        outputFormat = parameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        startBackgroundThread();
        startStreamThread();

        // At most 3 YUV_420_888 images at streamSize can be held at once.
        imageReader = ImageReader.newInstance(streamSize.getWidth(), streamSize.getHeight(), ImageFormat.YUV_420_888, 3);

        // Must follow startBackgroundThread, since native events are dispatched on
        // backgroundHandler.
        nativeProcessor.initialize(backgroundHandler);

        bufferHelper = new ByteBufferHelper();

        setInitialized(true);
    }

    @Override
    public void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Streaming is stopped first, so the image listener is removed before the stream thread
        // goes away.
        if(streaming) {
            stopStreamProcessing();
        }

        // Native is shut down before its background thread is stopped.
        nativeProcessor.deinitialize();
        stopStreamThread();
        stopBackgroundThread();

        imageReader.close();
        imageReader = null;

        bufferHelper = null;

        // Cleared under lock, so a listener still inside its locked block finishes with the old
        // buffer and a later frame allocates a new one.
        synchronized (lock) {
            inputBuffer = null;
        }

        if (internalSurface != null) {
            try {
                // Restores the surface type detected earlier, then disconnects the private surface
                // when the native util version is 2 or higher; failures are only logged.
                NativeUtil.setSurfaceFormat(internalSurface, surfaceType);
            } catch (NativeUtil.BufferQueueAbandonedException e) {
                SDKUtil.Log.e(TAG, "BufferQueueAbandoned", e);
            }

            try {
                if (NativeUtil.getNativeUtilVersion() >= 2) {
                    NativeUtil.disconnectSurface(internalSurface);
                }
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Fail to disconnect.", e);
            }
        }

        // The output is forgotten too, so the same surface can be set again after initialize.
        internalSurface = null;
        outputSurface = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        // Returns a fresh wrapper around the current native parameter on every call.
        return new ProcessorParameterImpl(parameters.getNativeParameter(), this.getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter processorParameters) {
        throwIfProcessorIsClosed();

        Precondition.checkNotNull(processorParameters, "SCameraProcessorParameter must not null");

        if (!(processorParameters instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SProcessorParameter.");
        }

        ProcessorParameterImpl internalParams = (ProcessorParameterImpl) processorParameters;

        // Pushes the values to native, then rebuilds the wrapper from native; the sizes and
        // formats captured at initialize stay unchanged until the next initialize.
        nativeProcessor.setParameters(internalParams.getNativeParameter());

        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), this.getClass().getSuperclass());
    }

    @Override
    public Surface getInputSurface() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Camera output aimed at this surface feeds the preview path while streaming is on.
        return imageReader.getSurface();
    }

    @Override
    public void setOutputSurface(Surface output) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(output, "output must not null");
        if (!output.isValid()) {
            throw new IllegalArgumentException("Output surface must valid");
        }

        // Reference comparison: passing the same Surface object again keeps the current setup.
        if (outputSurface == output) {
            return;
        }

        try {
            // The surface size must equal streamSize; with a 1920x1080 stream, a 1280x720 surface
            // is rejected.
            if (!NativeUtil.getSurfaceSize(output).equals(streamSize)) {
                throw new IllegalArgumentException("Surface invalid: size must same with streamSize:" + NativeUtil.getSurfaceSize(output).toString());
            }

            try {
                // The previous surface's type is restored and it is disconnected; a failure there
                // is only logged, so switching still proceeds.
                if (internalSurface != null) {
                    NativeUtil.setSurfaceFormat(internalSurface, surfaceType);
                    if (NativeUtil.getNativeUtilVersion() >= 2) {
                        NativeUtil.disconnectSurface(internalSurface);
                    }
                }
            } catch (Exception e) {
                SDKUtil.Log.w(TAG, "Fail to disconnect previous surface.", e);
            }

            internalSurface = null;
            outputSurface = null;

            Surface prepareSurface = output;
            if (NativeUtil.getNativeUtilVersion() >= 2) {
                try {
                    // With native util version 2 or higher, the output is wrapped in a private
                    // surface and connected; any failure becomes IllegalArgumentException.
                    prepareSurface = NativeUtil.createPrivateSurface(output);
                    NativeUtil.connectSurface(prepareSurface);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Surface invalid: Unable to connect to given output surface");
                }
            }

            // The type is read before configureSurface switches the surface to NV21 at streamSize,
            // so it can be restored later.
            int newSurfaceType = NativeUtil.detectSurfaceType(prepareSurface);
            NativeUtil.configureSurface(prepareSurface, streamSize.getWidth(), streamSize.getHeight(), ImageFormat.NV21, true);

            // Fields are set only after configuration succeeds. internalSurface and outputSurface
            // were already nulled, so a failed call leaves no output surface, and the previous
            // surface can be set again.
            internalSurface = prepareSurface;
            outputSurface = output;
            surfaceType = newSurfaceType;

        } catch (NativeUtil.BufferQueueAbandonedException e) {
            throw new IllegalArgumentException("Surface invalid: BufferQueueAbandoned");
        }

    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        handler = checkHandler(handler, callback);

        if (callback != null) {
            callbackHandler = handler;
            eventCallback = callback;
        } else {
            callbackHandler = null;
            eventCallback = null;
        }
    }

    @Override
    public void startStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();
        // Streaming needs an internal surface, which only a successful setOutputSurface provides.
        Precondition.checkNotNull(internalSurface, "Set OutputSurface first.");

        if (streaming) {
            throw new IllegalStateException("don't invoke startStreamProcessing() in the Streamming state.");
        }

        streaming = true;

        // The listener runs on the stream thread, keeping per-frame conversion off the caller's
        // and background threads.
        imageReader.setOnImageAvailableListener(imageListener, streamHandler);
    }

    @Override
    public void stopStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();

        if (!streaming) {
            throw new IllegalStateException("don't invoke stopStreamProcessing() in the Stop state.");
        }

        streaming = false;

        // Removing the listener stops frame handling; images already queued in the reader are left
        // there.
        imageReader.setOnImageAvailableListener(null, null);
    }

    @Override
    public void requestProcess(Image data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null");

        Size imageSize = new Size(data.getWidth(), data.getHeight());
        // The image must match the inputFormat and stillSize captured at initialize; desc names
        // the format only when the size matches.
        if (data.getFormat() != inputFormat || !imageSize.equals(stillSize)) {
            String desc = imageSize.equals(stillSize)? "format is invalid.": "size is invalid";
            SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                    imageSize.getWidth(), imageSize.getHeight(), data.getFormat(), desc));
            throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                    imageSize.getWidth(), imageSize.getHeight(), data.getFormat(), desc));
        }

        // The image is converted to a buffer for native; the result comes back later as MSG_STILL
        // through nativeEventCallback.
        nativeProcessor.sendToNative(NativeProcessor.MSG_STILL, bufferHelper.getByteBuffer(data));
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("Haze_BG_Thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages already due be handled, and join waits without a time
            // limit.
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

    private void startStreamThread() {
        streamThread = new HandlerThread("Haze_Stream_BG_Thread");
        streamThread.start();
        streamHandler = new Handler(streamThread.getLooper());
    }

    private void stopStreamThread() {
        if (streamThread != null) {
            streamThread.quitSafely();
            try {
                // The join gives up after 50 ms without throwing, so the fields are cleared even
                // if the thread is still running.
                streamThread.join(50);
                streamThread = null;
                streamHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void performClose() {
        // Releases the native processor created in the constructor.
        nativeProcessor.close();
    }
}
