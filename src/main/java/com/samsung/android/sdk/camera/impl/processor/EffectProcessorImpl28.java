/*
 * Wraps a SecEffectProcessor so camera frames can be filtered for preview and recording, and
 * single still images can be processed into JPEG results. Parameters are validated and held in a
 * ProcessorParameterImpl. initialize() turns them into fields, camera characteristics, an
 * ImageReader, an input Surface over a SurfaceTexture and two HandlerThreads, and deinitialize()
 * tears these down. When face alignment or human tracking is supported, camera frames arrive in
 * the ImageReader, are converted to NV21 on the stream thread, are fed to the tracker for sticker
 * filters and are then pushed into the input Surface that the effect processor reads; otherwise
 * the camera writes to that Surface directly. The expected order of calls is construct,
 * setParameters, initialize, setOutputSurface, startStreamProcessing, capture calls,
 * stopStreamProcessing, deinitialize.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.samsung.android.camera.effect.SecEffectProcessor;
import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.internal.ArrayUtils;
import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.impl.internal.SizeAreaComparator;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraEffectProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_AR_EMOJI;
import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_EFFECT;
import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_FACE_AR;
import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_NONE;

/**
 * Implements the effect-processor listener so the wrapped SecEffectProcessor reports finished
 * captures back to this object; initialize() registers it with setEffectProcessorListener(this).
 */
public final class EffectProcessorImpl28 extends SCameraEffectProcessor implements SecEffectProcessor.EffectProcessorListener {

    private static final String TAG = "SEC_SDK/EffectProcessorImpl28";

    /**
     * Only JPEG is accepted for still input and produced for still output; the constructor
     * publishes these as the allowed lists, and setParameters rejects any other format by checking
     * them.
     */
    private static final int[] stillInputFormats = new int[]{ImageFormat.JPEG};
    private static final int[] stillOutputFormats = new int[]{ImageFormat.JPEG};
    /**
     * Allowed frame rates; the constructor publishes them as FRAME_RATE_LIST and defaults
     * FRAME_RATE to the last entry, 30.
     */
    private static final int[] frameRates = new int[]{15, 24, 30};

    /**
     * Live parameter store: setParameters writes into it only after all checks pass, and
     * initialize and startStreamProcessing read from it.
     */
    private ProcessorParameterImpl parameters;

    private CameraManager cameraManager;

    /**
     * Copies of parameter values taken in initialize(); they stay fixed until deinitialize because
     * setParameters refuses to change these keys while initialized.
     */
    private Size streamSize;
    private Size stillSize;
    private int stillInputFormat;
    private int stillOutputFormat;
    private int cameraId;

    /**
     * Raw LENS_FACING value from the camera characteristics, passed to human-tracking
     * initialization.
     */
    private int lensFacing = 0;

    /**
     * Receives YUV_420_888 camera frames only on devices with face alignment or human tracking;
     * getInputSurface hands out its surface in that case.
     */
    private ImageReader imageReader;
    /**
     * The effect processor reads frames from this texture; inputSurface is the producer side over
     * it, sized to the stream size.
     */
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;
    private Surface outputSurface;
    private SCameraEffectProcessor.EventCallback eventCallback;
    private Handler callbackHandler;
    /**
     * NV21 scratch buffer reused across frames; the image listener allocates it lazily and
     * deinitialize drops it, both under bufferLock, so a frame never sees it cleared midway.
     */
    private ByteBuffer convertBuffer = null;
    /**
     * Extracts the ByteBuffer from a still Image passed to requestProcess.
     */
    private ByteBufferHelper byteBufferHelper;
    private final Object bufferLock = new Object();
    /**
     * Filter last applied; applyEffectFilter and applyStickerFilter compare package name and name
     * with it to skip reloading the same effect and only push new parameters.
     */
    private CameraFilterManagerImpl.FilterInfoImpl currentFilterInfo = null;
    private String currentFilterParameters = null;

    private OrientationEventListener orientationListener;
    private SecEffectProcessor effectProcessor;

    /**
     * The looper of backgroundThread is given to SecEffectProcessor; streamThread runs the image
     * listener through streamHandler.
     */
    private HandlerThread backgroundThread;
    private HandlerThread streamThread;
    private Handler streamHandler;

    /**
     * Set to 0 after an effect filter and to 1 after a sticker filter has been loaded; the image
     * listener runs face or human tracking only when it is 1.
     */
    private int effectMode = 0;

    private int cameraMode;
    /**
     * Written by the orientation listener and read on the stream thread for tracking; the
     * constructor seeds it from the display rotation.
     */
    private int deviceOrientation;

    private boolean streaming = false;

    /**
     * Guards captureInProgress so only one still capture runs at a time; the image listener also
     * holds it while computing tracking parameters.
     */
    private final Object captureLock = new Object();
    private boolean captureInProgress = false;

    /**
     * Asset source of the last preloaded sticker package, or null when that package's resources
     * could not be found.
     */
    private AssetManager assetManager = null;

    private int sensorOrientation;

    /**
     * Mode handed to human tracking each frame; applyStickerFilter sets 65 for stickers with
     * head-only support and 1 for the others.
     */
    private int avatarMode = 1;

    /**
     * True when the current sticker is a 3D AR or avatar sticker; passed to face alignment on
     * every frame.
     */
    private boolean stickerArEnabled;

    /**
     * Publishes the supported lists and defaults into the parameter store, reads the current
     * display rotation and builds an orientation listener that is only enabled in initialize(). No
     * camera or thread resources are created here.
     */
    @SuppressWarnings("unused")
    public EffectProcessorImpl28(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);

        this.surfaceTexture = null;
        this.inputSurface = null;
        this.outputSurface = null;
        this.eventCallback = null;
        this.callbackHandler = null;

        this.currentFilterInfo = null;
        this.currentFilterParameters = null;

        parameters = new ProcessorParameterImpl(getClass().getSuperclass());

        {
            // Keeps only the supported sizes that the area comparator ranks no larger than
            // 1920x1080; every supported size stays a valid still size.
            List<Size> streamSizeList = new ArrayList<>();
            Size maxStreamSize = new Size(1920, 1080);

            SizeAreaComparator comparator = new SizeAreaComparator();
            for (Size s : mSupportedSizes) {
                if (comparator.compare(maxStreamSize, s) >= 0) {
                    streamSizeList.add(s);
                }
            }

            parameters.getNativeParameter().set(NativeProcessorParameters.STREAM_SIZE_LIST, streamSizeList.toArray(new Size[0]));
            parameters.getNativeParameter().set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
            parameters.getNativeParameter().set(NativeProcessorParameters.STILL_INPUT_FORMAT_LIST, stillInputFormats);
            parameters.getNativeParameter().set(NativeProcessorParameters.STILL_OUTPUT_FORMAT_LIST, stillOutputFormats);

            // Defaults are 1280x720 for stream and still, JPEG in and out, camera 0 and JPEG
            // orientation 0.
            parameters.set(SCameraProcessor.STREAM_SIZE, new Size(1280, 720));
            parameters.set(SCameraProcessor.STILL_SIZE, new Size(1280, 720));
            parameters.set(SCameraProcessor.STILL_INPUT_FORMAT, ImageFormat.JPEG);
            parameters.set(SCameraProcessor.STILL_OUTPUT_FORMAT, ImageFormat.JPEG);
            parameters.set(SCameraProcessor.CAMERA_ID, 0);
            parameters.set(SCameraProcessor.JPEG_ORIENTATION, 0);
            parameters.set(SCameraEffectProcessor.FRAME_RATE, frameRates[frameRates.length - 1]);

            parameters.getNativeParameter().set(NativeProcessorParameters.FRAME_RATE_LIST, frameRates);
            parameters.set(SCameraEffectProcessor.FILTER_EFFECT, CameraFilterManagerImpl.NO_EFFECT_FILTER);

            // Names every key this processor exposes, native lists included.
            parameters.getNativeParameter().set(NativeProcessorParameters.AVAILABLE_KEY_LIST,
                    new String[] {NativeProcessorParameters.AVAILABLE_KEY_LIST.getName(),
                            NativeProcessorParameters.STREAM_SIZE_LIST.getName(),
                            NativeProcessorParameters.STILL_SIZE_LIST.getName(),
                            NativeProcessorParameters.STILL_INPUT_FORMAT_LIST.getName(),
                            NativeProcessorParameters.STILL_OUTPUT_FORMAT_LIST.getName(),
                            SCameraProcessor.STREAM_SIZE.getName(),
                            SCameraProcessor.STILL_SIZE.getName(),
                            SCameraProcessor.STILL_INPUT_FORMAT.getName(),
                            SCameraProcessor.STILL_OUTPUT_FORMAT.getName(),
                            SCameraEffectProcessor.FILTER_EFFECT.getName(),
                            SCameraEffectProcessor.CAMERA_ID.getName(),
                            SCameraEffectProcessor.JPEG_ORIENTATION.getName(),
                            SCameraEffectProcessor.FRAME_RATE.getName(),
                            NativeProcessorParameters.FRAME_RATE_LIST.getName()});
        }

        cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        // Seeds the orientation from the current display rotation so tracking has a value before
        // the first sensor event; an unmatched rotation leaves it at 0.
        switch (((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                deviceOrientation = 0;
                break;
            case Surface.ROTATION_90:
                deviceOrientation = 90;
                break;
            case Surface.ROTATION_180:
                deviceOrientation = 180;
                break;
            case Surface.ROTATION_270:
                deviceOrientation = 270;
                break;
        }

        orientationListener = new OrientationEventListener(mContext) {
            public void onOrientationChanged(int orientation) {
                // An unknown orientation (device close to flat) keeps the last known value.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                deviceOrientation = toDeviceOrientation(orientation);
            }

            // Maps the raw orientation angle to 0/90/180/270
            private  int toDeviceOrientation(int orientation) {
                int deviceOrientation = 0;

                // Angles below 55 or from 305 up map to 0. Inside that range the tested ranges
                // overlap and the first match wins: 140 gives 90, 200 gives 180, 300 gives 270,
                // and 40 or 310 give 0.
                if (305 > orientation && orientation >= 55) {
                    if(35 <= orientation && orientation < 145) {
                        deviceOrientation = 90;
                    }
                    else if(125 <= orientation && orientation < 235) {
                        deviceOrientation = 180;
                    }
                    else if(215 <= orientation && orientation < 325) {
                        deviceOrientation = 270;
                    }
                }
                return deviceOrientation;
            }
        };
    }

    /**
     * Must run once between construction or deinitialize and streaming; checkNotInitialized throws
     * otherwise. The threads start before SecEffectProcessor is built because it takes the
     * background looper.
     */
    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        streamSize = parameters.get(SCameraProcessor.STREAM_SIZE);
        stillSize = parameters.get(SCameraProcessor.STILL_SIZE);
        stillInputFormat = parameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        stillOutputFormat = parameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        cameraId = parameters.get(SCameraProcessor.CAMERA_ID);

        try {
            // Any failure here, including an unknown id or a missing key, becomes a
            // RuntimeException before any resource is allocated, so a failed initialize leaves
            // nothing to release.
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));

            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            // cameraMode is 0 for the back lens and 1 for any other, and is given to both the
            // effect processor and face alignment.
            cameraMode = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1;
        }
        catch (Exception e) {
            SDKUtil.Log.e(TAG, "camera characteristics read fail");
            throw new RuntimeException("camera characteristics read fail.");
        }

        // Holds up to three frames; the listener takes only the latest and closes it, so older
        // queued frames are dropped.
        imageReader = ImageReader.newInstance(streamSize.getWidth(), streamSize.getHeight(), ImageFormat.YUV_420_888, 3);

        surfaceTexture = new SurfaceTexture(-1);
        surfaceTexture.setDefaultBufferSize(streamSize.getWidth(), streamSize.getHeight());
        inputSurface = new Surface(surfaceTexture);

        byteBufferHelper = new ByteBufferHelper();

        startBackgroundThread();
        startStreamThread();

        effectProcessor = new SecEffectProcessor(mContext, backgroundThread.getLooper());
        effectProcessor.initialize();
        effectProcessor.setEffectProcessorListener(this);
        effectProcessor.setCameraMode(cameraMode);

        // The input surface is set to NV21, the same format produceFrame later writes from
        // convertBuffer; an abandoned queue is only printed.
        try {
            NativeUtil.setSurfaceFormat(inputSurface, ImageFormat.NV21, true);
        }
        catch (NativeUtil.BufferQueueAbandonedException e) {
            e.printStackTrace();
        }

        effectProcessor.setInputSurface(surfaceTexture);

        // On tracking devices with native utility version 2 or later, the CPU connects as producer
        // of inputSurface; deinitialize disconnects it under the same condition.
        if ((NativeUtil.isFaceAlignmentSupported(mContext) || NativeUtil.isSupportHumanTracking(mContext)) && NativeUtil.getNativeUtilVersion() >= 2) {
            try {
                NativeUtil.connectSurface(inputSurface);
            }
            catch (Exception e) {
                SDKUtil.Log.e(TAG, "Fail to connect from CPU.", e);
            }
        }

        // Human tracking takes precedence: face alignment is set up only when human tracking is
        // unsupported, matching the order used per frame and in deinitialize.
        if (NativeUtil.isSupportHumanTracking(mContext)) {
            NativeUtil.initializeHumanTracking(mContext, streamSize.getWidth(), streamSize.getHeight(), lensFacing, lensFacing, 99);
        }
        else if (NativeUtil.isFaceAlignmentSupported(mContext)) {
            NativeUtil.initializeFaceAlignment(mContext, streamSize.getWidth(), streamSize.getHeight(), cameraMode);
        }

        // Orientation updates start only once tracking is set up; deinitialize disables them.
        orientationListener.enable();

        setInitialized(true);
    }

    /**
     * Undoes initialize and leaves the processor reusable. Parameters and the event callback are
     * kept, while the current filter and output surface are cleared, so setOutputSurface must be
     * called again before streaming.
     */
    @Override
    public void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Stopping first detaches the image listener and stops the effect processor before its
        // inputs go away.
        if (streaming) {
            stopStreamProcessing();
        }

        // The stream thread is joined first, so no frame in flight uses tracking or the reader
        // after they go.
        stopStreamThread();

        if (NativeUtil.isSupportHumanTracking(mContext)) {
            NativeUtil.UnInitializeHumanTracking(mContext);
        }
        else if (NativeUtil.isFaceAlignmentSupported(mContext)) {
            NativeUtil.unInitializeFaceAlignment(mContext);
        }

        // The reader is closed only after the stream thread that reads from it has ended.
        imageReader.close();
        imageReader = null;

        // The background thread is stopped before release(); the effect processor was built on its
        // looper.
        stopBackgroundThread();

        effectProcessor.release();

        surfaceTexture.release();
        surfaceTexture = null;

        // The disconnect mirrors the connect condition in initialize and must come before
        // inputSurface.release().
        if ((NativeUtil.isFaceAlignmentSupported(mContext) || NativeUtil.isSupportHumanTracking(mContext)) && NativeUtil.getNativeUtilVersion() >= 2) {
            try {
                NativeUtil.disconnectSurface(inputSurface);
            }
            catch (Exception e) {
                SDKUtil.Log.e(TAG, "Fail to connect from CPU.", e);
            }
        }

        inputSurface.release();
        inputSurface = null;

        // Clearing currentFilterInfo makes the next applyFilter reload the effect instead of only
        // updating its parameters.
        currentFilterInfo = null;
        outputSurface = null;
        byteBufferHelper = null;

        // Taken under bufferLock, the same lock the image listener holds while using the buffer.
        synchronized (bufferLock) {
            convertBuffer = null;
        }

        orientationListener.disable();

        setInitialized(false);
    }

    /**
     * Returns a new parameter object over the same native parameter, with FILTER_EFFECT set on it
     * explicitly; changes to it take effect only through setParameters.
     */
    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        ProcessorParameterImpl copiedParameters = new ProcessorParameterImpl(parameters.getNativeParameter(), getClass().getSuperclass());

        copiedParameters.set(SCameraEffectProcessor.FILTER_EFFECT, parameters.get(SCameraEffectProcessor.FILTER_EFFECT));

        return copiedParameters;
    }

    /**
     * All checks run before anything is stored, so a rejected call leaves the stored parameters
     * unchanged. Only ProcessorParameterImpl instances are accepted.
     */
    @Override
    public void setParameters(SCameraProcessorParameter p) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(p, "SCameraProcessorParameter must not null");

        if (!(p instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        try {
            ProcessorParameterImpl newParameter = (ProcessorParameterImpl) p;

            // The allowed lists come from the stored parameters, the ones the constructor
            // published.
            Size[] streamSizes = parameters.get(SCameraProcessor.STREAM_SIZE_LIST);
            Size[] stillSizes = parameters.get(SCameraProcessor.STILL_SIZE_LIST);

            Size newStreamSize = newParameter.get(SCameraProcessor.STREAM_SIZE);
            Size newStillSize = newParameter.get(SCameraProcessor.STILL_SIZE);
            Integer newStillInputFormat = newParameter.get(SCameraProcessor.STILL_INPUT_FORMAT);
            Integer newStillOutputFormat = newParameter.get(SCameraProcessor.STILL_OUTPUT_FORMAT);
            Integer newCameraId = newParameter.get(SCameraProcessor.CAMERA_ID);
            Integer newJpegOrientation = newParameter.get(SCameraProcessor.JPEG_ORIENTATION);
            Integer newFrameRate = newParameter.get(SCameraEffectProcessor.FRAME_RATE);

            Precondition.checkNotNull(newStreamSize, "STREAM_SIZE must not null");
            Precondition.checkNotNull(newStillSize, "STILL_SIZE must not null");
            Precondition.checkNotNull(newStillInputFormat, "STILL_INPUT_FORMAT must not null");
            Precondition.checkNotNull(newStillOutputFormat, "STILL_OUTPUT_FORMAT must not null");
            Precondition.checkNotNull(newCameraId, "CAMERA_ID must not null");

            // Only 0, 90, 180 and 270 pass; for example, 45 or 360 throws.
            if (newJpegOrientation != 0 && newJpegOrientation != 90 && newJpegOrientation != 180 && newJpegOrientation != 270) {
                throw new IllegalArgumentException("JPEG_ORIENTATION must be multiples of 90");
            }

            // Sizes, formats and camera id are fixed for an initialized processor. A change while
            // initialized throws, but equal values pass, so the filter, JPEG orientation and frame
            // rate can be changed live.
            if (!parameters.get(SCameraProcessor.STREAM_SIZE).equals(newStreamSize)
                    || !parameters.get(SCameraProcessor.STILL_SIZE).equals(newStillSize)
                    || !parameters.get(SCameraProcessor.STILL_INPUT_FORMAT).equals(newStillInputFormat)
                    || !parameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT).equals(newStillOutputFormat)
                    || !parameters.get(SCameraProcessor.CAMERA_ID).equals(newCameraId)) {
                if (isInitialized()) {
                    throw new RuntimeException("To change initialization parameter, call deinitialize first.");
                }
            }

            // Both sizes must be in their published lists; a stream size the constructor's filter
            // left out of STREAM_SIZE_LIST fails here even if it is a valid still size.
            Precondition.checkArrayElementsContainsValue(newStreamSize, streamSizes, "STREAM_SIZE");
            Precondition.checkArrayElementsContainsValue(newStillSize, stillSizes, "STILL_SIZE");

            if (!ArrayUtils.contains(parameters.get(SCameraProcessor.STILL_INPUT_FORMAT_LIST), newStillInputFormat)) {
                throw new RuntimeException("Invalid STILL_INPUT_FORMAT");
            }

            if (!ArrayUtils.contains(parameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT_LIST), newStillOutputFormat)) {
                throw new RuntimeException("Invalid STILL_OUTPUT_FORMAT");
            }

            // The frame rate must be one of 15, 24 or 30.
            if (!ArrayUtils.contains(parameters.get(SCameraEffectProcessor.FRAME_RATE_LIST), newFrameRate)) {
                throw new IllegalArgumentException("Invalid FRAME_RATE");
            }

            SCameraFilter filter = p.get(SCameraEffectProcessor.FILTER_EFFECT);

            // While streaming, the filter, orientation and rate reach the effect processor at
            // once; otherwise startStreamProcessing applies the stored values later. If
            // applyFilter throws, nothing below is stored.
            if (streaming) {
                applyFilter(filter);
                effectProcessor.setProcessorParameter("exif,orientation=" + newJpegOrientation);
                effectProcessor.setProcessorParameter("processor,fps=" + newFrameRate);
            }

            parameters.set(SCameraProcessor.STREAM_SIZE, newStreamSize);
            parameters.set(SCameraProcessor.STILL_SIZE, newStillSize);
            parameters.set(SCameraProcessor.STILL_INPUT_FORMAT, newStillInputFormat);
            parameters.set(SCameraProcessor.STILL_OUTPUT_FORMAT, newStillOutputFormat);
            parameters.set(SCameraEffectProcessor.FILTER_EFFECT, filter);
            parameters.set(SCameraProcessor.CAMERA_ID, newCameraId);
            parameters.set(SCameraProcessor.JPEG_ORIENTATION, newJpegOrientation);
            parameters.set(SCameraEffectProcessor.FRAME_RATE, newFrameRate);
        }
        catch (RuntimeException e) {
            // RuntimeExceptions pass through unchanged; any other exception is wrapped together
            // with its message.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("setParameters failed: " + e.getMessage(), e);
        }
    }

    /**
     * Checks that the filter is this package's implementation and that sticker types are allowed
     * on this device, then dispatches by type: NONE and EFFECT load a plain effect, while FACE_AR
     * and AR_EMOJI load a sticker. A type outside these four passes the checks but changes
     * nothing.
     */
    private void applyFilter(SCameraFilter filter) {
        Precondition.checkNotNull(filter, "filter must not null");
        Precondition.checkNotNull(filter.getInfo(), "filter.getInfo() must not null");

        if (!(filter instanceof CameraFilterManagerImpl.FilterImpl)) {
            throw new IllegalArgumentException("malformed filter!");
        }

        if (!(filter.getInfo() instanceof CameraFilterManagerImpl.FilterInfoImpl)) {
            throw new IllegalArgumentException("malformed filter!");
        }

        // Face-AR and AR-emoji stickers are rejected when the device has neither face alignment
        // nor human tracking, since only those devices route frames through the tracker.
        if (!(NativeUtil.isFaceAlignmentSupported(mContext) || NativeUtil.isSupportHumanTracking(mContext)) &&
                filter.getInfo().getType() == FILTER_TYPE_FACE_AR) {
            throw new IllegalArgumentException("malformed filter!");
        }

        if (!(NativeUtil.isFaceAlignmentSupported(mContext) || NativeUtil.isSupportHumanTracking(mContext)) &&
                filter.getInfo().getType() == FILTER_TYPE_AR_EMOJI) {
            throw new IllegalArgumentException("malformed filter!");
        }

        switch (((CameraFilterManagerImpl.FilterInfoImpl) filter.getInfo()).getType()) {
            case FILTER_TYPE_NONE:
            case FILTER_TYPE_EFFECT:
                applyEffectFilter(filter);
                break;
            case FILTER_TYPE_FACE_AR:
            case FILTER_TYPE_AR_EMOJI:
                applyStickerFilter(filter);
                break;
        }
    }

    /**
     * Reloads the effect only when the package name or name differs from currentFilterInfo; for
     * the same filter it only pushes the parameter string. Loading also sets effectMode to 0,
     * which stops per-frame tracking.
     */
    private void applyEffectFilter(SCameraFilter filter) {
        CameraFilterManagerImpl.FilterInfoImpl info = (CameraFilterManagerImpl.FilterInfoImpl) filter.getInfo();

        if (currentFilterInfo == null) {
            currentFilterInfo = info;
        }
        else if (!(currentFilterInfo.getPackageName().equals(info.getPackageName()) && currentFilterInfo.getName().equals(info.getName()))) {
            currentFilterInfo = info;
        }
        else {
            SDKUtil.Log.v(TAG, "setFilterEffectInternal Parameter(" + filter.getParameters() + ")");
            currentFilterParameters = filter.getParameters();
            if (currentFilterParameters != null) {
                effectProcessor.setEffectParameter(currentFilterParameters);
            }
            return;
        }

        // The identifier is read by position: its first 8 characters decide whether it is
        // internal, and everything from index 11 is the effect key. An identifier shorter than 11
        // characters throws StringIndexOutOfBoundsException.
        String identifier = info.getFilterIdentifier();
        boolean isInternal = identifier.substring(0, 8).equals("internal");

        identifier = identifier.substring(11);

        SDKUtil.Log.v(TAG, "setFilterEffectInternal setEffect(" + identifier + ")");
        effectMode = 0;
        // Internal keys are parsed as integers, so "12" from index 11 calls setEffect(12), and a
        // non-numeric internal key throws NumberFormatException. Other keys are passed as strings.
        if (isInternal) {
            effectProcessor.setEffect(Integer.valueOf(identifier));
        }
        else {
            effectProcessor.setEffect(identifier);
        }

        SDKUtil.Log.v(TAG, "setFilterEffectInternal Parameter(" + filter.getParameters() + ")");

        // A null parameter string is stored but not sent.
        currentFilterParameters = filter.getParameters();

        if (currentFilterParameters != null) {
            effectProcessor.setEffectParameter(currentFilterParameters);
        }
    }

    /**
     * Reloads the sticker only when the filter differs from currentFilterInfo. The mute and avatar
     * settings are re-sent on every call, so a repeated setParameters with the same sticker still
     * updates them.
     */
    private void applyStickerFilter(SCameraFilter filter) {
        boolean refresh = false;
        CameraFilterManagerImpl.FilterInfoImpl info = (CameraFilterManagerImpl.FilterInfoImpl) filter.getInfo();

        if (currentFilterInfo == null) {
            currentFilterInfo = info;
            refresh = true;
        }
        else if (!(currentFilterInfo.getPackageName().equals(info.getPackageName()) && currentFilterInfo.getName().equals(info.getName()))) {
            currentFilterInfo = info;
            refresh = true;
        }

        if (refresh) {
            {
                String packageId = info.getPackageName();
                String stickerId = info.getName();

                stickerArEnabled = (currentFilterInfo.is3DARSticker() || currentFilterInfo.isAvatarSticker());
                String stickerType;

                // The sticker type suffix follows human tracking support, matching which tracker
                // feeds the processor each frame.
                if (NativeUtil.isSupportHumanTracking(mContext)) {
                    stickerType = "sticker_human";
                }
                else {
                    stickerType = "sticker";
                }

                // Preloaded stickers load from the owning package's assets; if that package is not
                // found, setEffect still runs with a null AssetManager.
                if (currentFilterInfo.isPreloaded()) {
                    assetManager = null;

                    try {
                        assetManager = mContext.getPackageManager().getResourcesForApplication(packageId).getAssets();
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        SDKUtil.Log.e(TAG, "Failed to get AssetManager");
                    }

                    SDKUtil.Log.v(TAG, "setFaceAREffectInternal setEffect(" + packageId + "," + stickerId + "," + stickerType + ")");
                    effectMode = 1;
                    effectProcessor.setEffect(packageId + "," + stickerId + "," + stickerType, assetManager);
                }
                else {
                    // Other stickers are looked up under a per-user overlay directory. The user id
                    // comes from a reflective call and stays 0 if that call fails, for example
                    // when the method does not exist.
                    int uid = 0;
                    try {
                        Method method = UserHandle.class.getMethod("semGetMyUserId");
                        uid = (int) method.invoke(null);
                    }
                    catch (Exception ignored) {
                    }
                    String stickerPath = "/data/overlays/sticker/" + uid + "/" + currentFilterInfo.getStickerType() + "/" + currentFilterInfo.getPackageName();

                    // When the directory is missing, only an error is logged and no effect is set.
                    if (new File(stickerPath).exists()) {
                        SDKUtil.Log.v(TAG, "setFaceAREffectInternal setEffect(" + stickerPath + "," + currentFilterInfo.getName() + "," + stickerType + ")");
                        effectMode = 1;
                        effectProcessor.setEffect(stickerPath + "," + currentFilterInfo.getName() + "," + stickerType, null);
                    }
                    else {
                        SDKUtil.Log.e(TAG, "Failed to get sticker asset pkg name = " + currentFilterInfo.getPackageName() + " name = " + currentFilterInfo.getName() + " type = " + currentFilterInfo.getStickerType());
                    }
                }
            }
        }

        SDKUtil.Log.v(TAG, "setFaceAREffectInternal Parameter(" + filter.getParameters() + ")");

        // Sound is inverted into mute: a "sound" parameter of 0 sends mute=1, and any other value
        // sends mute=0.
        if (info.isSoundFaceARSticker()) {
            int mute = filter.getParameter("sound").intValue() == 0 ? 1 : 0;
            effectProcessor.setProcessorParameter("sticker,mute=" + (mute != 0 ? "1" : "0"));
        }

            // With human tracking and head-only support, avatarMode becomes 65 and a tracking_mode
            // of 1 selects MASK, otherwise BASIC. Without head-only support, FACE is sent with
            // avatarMode 1. Without human tracking, FACE is sent and avatarMode is left as it was.
            if (NativeUtil.isSupportHumanTracking(mContext)) {
                if (info.isHeadOnlyTrackingSupported()) {
                    boolean isTrackingMode = filter.getParameter("tracking_mode").intValue() == 1;
                    avatarMode = 65;
                    if (isTrackingMode) {
                        effectProcessor.setProcessorParameter("avatar,MASK");
                    }
                    else {
                        effectProcessor.setProcessorParameter("avatar,BASIC");
                    }
                }
                else {
                    effectProcessor.setProcessorParameter("avatar,FACE");
                    avatarMode = 1;
                }
            }
            else {
                effectProcessor.setProcessorParameter("avatar,FACE");
            }

            // Sticker parameters are not kept; only the effect path records
            // currentFilterParameters.
            currentFilterParameters = null;
    }


    /**
     * On tracking devices the camera must write to the ImageReader so frames pass through
     * conversion and tracking; otherwise it writes to inputSurface, which the effect processor
     * reads directly.
     */
    @Override
    public Surface getInputSurface() {
        throwIfProcessorIsClosed();
        checkInitialized();

        return (NativeUtil.isFaceAlignmentSupported(mContext) || NativeUtil.isSupportHumanTracking(mContext)) ? imageReader.getSurface() : inputSurface;
    }

    /**
     * Must be called after initialize and before startStreamProcessing, which requires
     * outputSurface to be set. deinitialize clears the stored reference.
     */
    @Override
    public void setOutputSurface(Surface outputSurface) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(outputSurface, "Output surface must not null");
        if (!outputSurface.isValid()) {
            throw new IllegalArgumentException("Output surface must valid");
        }

        effectProcessor.setOutputSurface(outputSurface, 1);

        this.outputSurface = outputSurface;
    }

    /**
     * Allowed only while streaming; a null surface detaches recording.
     */
    @Override
    public void setRecordingSurface(Surface surface) {
        throwIfProcessorIsClosed();
        checkInitialized();

        if (!streaming) {
            throw new IllegalStateException("don't invoke setRecordingSurface() in the Stop state.");
        }

        if (surface == null) {
            effectProcessor.setRecordingSurface(null);
        }
        else {
            effectProcessor.setRecordingSurface(surface);
        }
    }

    /**
     * The image listener runs on the stream thread. The stored filter is applied after
     * startProcessing, and then the JPEG orientation and frame rate are sent as key=value strings;
     * streaming becomes true only after all three succeed.
     */
    @Override
    public void startStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(outputSurface, "Set OutputSurface first.");

        if (streaming) {
            throw new IllegalStateException("don't invoke startStreamProcessing() in the Streamming state.");
        }

        imageReader.setOnImageAvailableListener(imageListener, streamHandler);
        effectProcessor.startProcessing();
        applyFilter(parameters.get(SCameraEffectProcessor.FILTER_EFFECT));
        effectProcessor.setProcessorParameter("exif,orientation=" + parameters.get(SCameraEffectProcessor.JPEG_ORIENTATION));
        effectProcessor.setProcessorParameter("processor,fps=" + parameters.get(SCameraEffectProcessor.FRAME_RATE));

        streaming = true;
    }

    /**
     * The listener is detached before processing stops, so no new frame reaches a stopped
     * processor.
     */
    @Override
    public void stopStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();

        if (!streaming) {
            throw new IllegalStateException("don't invoke stopStreamProcessing() in the Stop state.");
        }

        imageReader.setOnImageAvailableListener(null, null);
        effectProcessor.stopProcessing();

        streaming = false;
    }

    /**
     * Processes one still Image in the configured still format and size through the effect filter;
     * the result arrives later through onPictureTaken. Only one capture may be in flight.
     */
    @Override
    public void requestProcess(Image data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null.");

        if (!streaming) {
            throw new RuntimeException("requestProcess fail. startStreamProcessing() was not called.");
        }

        Size size = new Size(data.getWidth(), data.getHeight());

        // Format and size must both match. With a still size of 1280x720, a JPEG at 1920x1080 is
        // rejected with "size is invalid", and a non-JPEG at 1280x720 with "format is invalid".
        if (data.getFormat() == stillInputFormat && size.equals(stillSize)) {
            // Sticker filters take stills from the stream with requestSnapCapture instead.
            if (currentFilterInfo.getType() == FILTER_TYPE_FACE_AR ||
                    currentFilterInfo.getType() == FILTER_TYPE_AR_EMOJI) {
                throw new UnsupportedOperationException("requestProcess(Image) is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter. Try with requestSnapCapture()");
            }

            ByteBuffer buffer = byteBufferHelper.getByteBuffer(data);

            // A null buffer from the helper ends the call without marking a capture.
            if (buffer != null) {
                // The flag is checked and set under one lock, and onPictureTaken clears it; a
                // second request before then throws.
                synchronized (captureLock) {
                    if (captureInProgress) {
                        throw new RuntimeException("requestProcess fail. previous processImage/requestSnapCapture not finished.");
                    }
                    captureInProgress = true;
                    SDKUtil.Log.v(TAG, "Start Processing");
                }

                effectProcessor.takepicture(buffer);
            }
        }
        else {
            String message = size.equals(stillSize) ? "format is invalid." : "size is invalid";
            SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s", size.getWidth(), size.getHeight(), data.getFormat(), message));
            throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s", size.getWidth(), size.getHeight(), data.getFormat(), message));
        }
    }

    /**
     * Counterpart of requestProcess for sticker filters: the processor takes the picture from the
     * stream itself, so no image is passed. It shares the in-progress flag with requestProcess.
     */
    @Override
    public void requestSnapCapture() {
        throwIfProcessorIsClosed();
        checkInitialized();

        if (!streaming) {
            throw new RuntimeException("requestProcess fail. startStreamProcessing() was not called.");
        }
        if (currentFilterInfo.getType() != FILTER_TYPE_FACE_AR &&
                currentFilterInfo.getType() != FILTER_TYPE_AR_EMOJI) {
            throw new UnsupportedOperationException("requestSnapCapture() is currently only compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter. Try with requestProcess(Image)");
        }

        synchronized (captureLock) {
            if (captureInProgress) {
                throw new RuntimeException("requestProcess fail. previous processImage/requestSnapCapture not finished.");
            }
            captureInProgress = true;
            SDKUtil.Log.v(TAG, "Start Processing");
        }

        effectProcessor.takepicture();
    }

    /**
     * Passing a null callback clears both the callback and the handler; the handler goes through
     * checkHandler first.
     */
    @Override
    public void setEventCallback(SCameraEffectProcessor.EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Handler checkedHandler = checkHandler(handler, callback);

        if (callback != null) {
            callbackHandler = checkedHandler;
            eventCallback = callback;
        }
        else {
            callbackHandler = null;
            eventCallback = null;
        }
    }

    /**
     * Only drops the effect processor reference; processing resources are released in
     * deinitialize.
     */
    @Override
    protected void performClose() {
        effectProcessor = null;
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("EFFECT_BG_Thread");
        backgroundThread.start();
    }

    /**
     * quitSafely lets messages already queued run, and join waits for the thread to end. If the
     * join is interrupted, the field is left set.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * streamHandler is created here and passed to the reader in startStreamProcessing.
     */
    private void startStreamThread() {
        streamThread = new HandlerThread("EFFECT_Stream_BG_Thread");
        streamThread.start();

        streamHandler = new Handler(streamThread.getLooper());
    }

    private void stopStreamThread() {
        if (streamThread != null) {
            streamThread.quitSafely();
            try {
                streamThread.join();
                streamThread = null;
                streamHandler = null;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the stream thread for each camera frame on tracking devices. It takes the newest
     * image, converts it to NV21, updates tracking for sticker filters and then pushes the frame
     * into inputSurface for the effect processor. Every image is closed in finally so the reader's
     * three slots are freed even on failure.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            SDKUtil.Log.v(TAG, "onImageAvailable");

            Image image = null;

            try {
                image = reader.acquireLatestImage();

                if (image != null) {
                    synchronized (bufferLock) {
                        if (convertBuffer == null) {
                            // Sized for NV21, one luma byte per pixel plus half as much chroma:
                            // 1280x720 gives 1280*720*3/2 = 1,382,400 bytes.
                            convertBuffer = ByteBuffer.allocateDirect((streamSize.getWidth() * streamSize.getHeight() * 3) / 2);
                        }

                        try {
                            // Sets the transform taken from this image on inputSurface; an
                            // abandoned queue skips only this step.
                            NativeUtil.setTransformImage(inputSurface, image, false);
                        }
                        catch (NativeUtil.BufferQueueAbandonedException e) {
                            SDKUtil.Log.e(TAG, "Skip set transform: BufferQueueAbandoned");
                        }

                        long timestamp = image.getTimestamp();

                        NativeUtil.convertFlexibleToNV21(image, convertBuffer);

                        try {
                            // Runs under captureLock, so capture requests and onPictureTaken wait
                            // for the tracker on this frame. Human tracking takes precedence,
                            // matching initialize.
                            synchronized (captureLock) {
                                if (effectMode == 1) {
                                    if (NativeUtil.isSupportHumanTracking(mContext)) {
                                        byte[] humanParams = NativeUtil.processHumanTracking(mContext, convertBuffer, streamSize.getWidth(), streamSize.getHeight(), deviceOrientation, sensorOrientation, avatarMode, timestamp);
                                        effectProcessor.setEffectParameter(SecEffectProcessor.TYPE_PARM_HUMAN, humanParams);
                                    }
                                    else if (NativeUtil.isFaceAlignmentSupported(mContext)) {
                                        byte[] faceParams = NativeUtil.sendFaceAlignmentResult(mContext, convertBuffer, streamSize.getWidth(), streamSize.getHeight(), deviceOrientation, sensorOrientation, stickerArEnabled);
                                        effectProcessor.setEffectParameter(SecEffectProcessor.TYPE_PARM_FACE, faceParams);
                                    }
                                }
                            }
                        }
                        catch (RuntimeException e) {
                            // A tracking failure is logged, and the frame is still produced
                            // without new tracking data.
                            SDKUtil.Log.e(TAG, "Failed to process preview image");
                        }

                        try {
                            // The NV21 frame goes into inputSurface, whose SurfaceTexture feeds
                            // the effect processor.
                            NativeUtil.produceFrame(inputSurface, convertBuffer, streamSize.getWidth(), streamSize.getHeight(), ImageFormat.NV21);
                        }
                        catch (NativeUtil.BufferQueueAbandonedException e) {
                            SDKUtil.Log.e(TAG, "Skip update to user surface: BufferQueueAbandoned");
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any other failure drops only this frame.
                SDKUtil.Log.w(TAG, "Failed to handle preview image");
            }
            finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    };

    /**
     * Info events are only logged.
     */
    @Override
    public void onInfo(int infoType) {
        SDKUtil.Log.v(TAG, "onInfo: " + infoType);
    }

    /**
     * The flag is cleared before anything else, so a new capture may start even when no result is
     * delivered. A non-JPEG result with a callback set throws on the thread that delivered it.
     */
    @Override
    public void onPictureTaken(int captureType, final byte[] data, int imgFormat) {
        synchronized (captureLock) {
            SDKUtil.Log.v(TAG, "Event arrived. Processing Finished: " + captureType);
            captureInProgress = false;
        }

        // A result is delivered only when captureType is 2, the format is JPEG and a callback is set. It
        // is wrapped as an Image with the configured still output format and still size. Both
        // are read once, so clearing the callback cannot empty them under the posted runnable.
        final SCameraEffectProcessor.EventCallback eventCallback = this.eventCallback;
        final Handler callbackHandler = this.callbackHandler;
        if (eventCallback != null && callbackHandler != null && captureType == 2) {
            if (imgFormat != SecEffectProcessor.TYPE_IMG_FORMAT_JPEG) {
                throw new RuntimeException("Invalid image format from processor.");
            }

            Runnable runnable = new Runnable() {
                public void run() {
                    // The byte array is wrapped without copying.
                    Image result = ProcessorImageUtil.createInstance(
                            ByteBuffer.wrap(data), stillOutputFormat, stillSize.getWidth(), stillSize.getHeight(), true);

                    eventCallback.onProcessCompleted(result);
                }
            };
            callbackHandler.post(runnable);
        }
    }

    /**
     * Same as the byte-array variant, but the processor's ByteBuffer is handed to the Image
     * directly.
     */
    @Override
    public void onPictureTaken(int captureType, final ByteBuffer data, int imgFormat) {
        synchronized (captureLock) {
            SDKUtil.Log.v(TAG, "Event arrived. Processing Finished: " + captureType);
            captureInProgress = false;
        }

        final SCameraEffectProcessor.EventCallback eventCallback = this.eventCallback;
        final Handler callbackHandler = this.callbackHandler;
        if (eventCallback != null && callbackHandler != null && captureType == 2) {
            if (imgFormat != SecEffectProcessor.TYPE_IMG_FORMAT_JPEG) {
                throw new RuntimeException("Invalid image format from processor.");
            }

            Runnable runnable = new Runnable() {
                public void run() {
                    Image result = ProcessorImageUtil.createInstance(data,
                            stillOutputFormat, stillSize.getWidth(), stillSize.getHeight(), true);

                    eventCallback.onProcessCompleted(result);
                }
            };
            callbackHandler.post(runnable);
        }
    }
}
