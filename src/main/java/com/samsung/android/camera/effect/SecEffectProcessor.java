/*
 * Wraps a native camera effect engine through JNI. Constructors pick a Looper for callback
 * delivery, register the instance with native_setup through a WeakReference and hand an
 * AssetManager to native code. Effects and effect parameters are forwarded only while the running
 * flag set by startProcessing is on. release stops processing, frees native state and drops queued
 * messages. Native results arrive through postEventFromNative, which posts them to EventHandler,
 * which then calls the EffectProcessorListener on that looper's thread. After
 * initializeMotionEngine, setMotionEvent turns touch and pinch input into preview-space
 * coordinates and motion event codes for native object handling.
 */
package com.samsung.android.camera.effect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class SecEffectProcessor {

    private static final String TAG = "SecEffectProcessor";

    static {
        // Runs once per class load: the JNI library has to be loaded before native_init, the
        // class-level native hook, can be called.
        System.loadLibrary("camera_effect_processor_jni");
        native_init();
    }

    /**
     * Codes for setEffect(int), which forwards them unchanged to native_setEffect_internal.
     */
    public static final int TYPE_EFFECT_NONE = 400;
    public static final int TYPE_EFFECT_CUSTOM_COLOR = 425;
    public static final int TYPE_EFFECT_DISTORTION_CORRECTION = 447;
    public static final int TYPE_EFFECT_DISTORTION_SPOTLIGHT = 448;
    public static final int TYPE_EFFECT_FOOD = 450;
    public static final int TYPE_EFFECT_OUT_FOCUS = 451;
    public static final int TYPE_EFFECT_WATERMARK = 5002;
    public static final int TYPE_EFFECT_AVATAR_STICKER = 5003;
    public static final int TYPE_EFFECT_GIF = 5021;

    /**
     * Transform codes; the constructor that takes a transform puts the value into a processor
     * parameter string.
     */
    public static final int TYPE_TRANSFORM_FLIP_H = 1;
    public static final int TYPE_TRANSFORM_FLIP_V = 2;
    public static final int TYPE_TRANSFORM_ROT_180 = 3;
    public static final int TYPE_TRANSFORM_ROT_90 = 4;
    public static final int TYPE_TRANSFORM_ROT_270 = 7;

    public static final int TYPE_PARM_DEPTH_MAP = 0x00;
    public static final int TYPE_PARM_FACE = 0x01;
    public static final int TYPE_PARM_WATERMARK_PREVIEW = 0x02;
    public static final int TYPE_PARM_WATERMARK_CAPTURE = 0x03;
    public static final int TYPE_PARM_SMARTFILTER = 0x04;
    public static final int TYPE_PARM_FACE_EXPRESSION = 0x05;
    public static final int TYPE_PARM_GESTURE = 0x06;
    public static final int TYPE_PARM_PREVIEW = 0x07;
    public static final int TYPE_PARM_ROTATION_VECTOR = 0x08;
    public static final int TYPE_PARM_HUMAN = 0x09;
    public static final int TYPE_PARM_BACKGROUND = 0x0a;

    public static final int TYPE_SURFACE_LANDSCAPE = 0x00;
    public static final int TYPE_SURFACE_PORTRAIT = 0x01;

    /**
     * Image format codes passed to native capture; the takepicture overloads without a format
     * argument pass TYPE_IMG_FORMAT_JPEG.
     */
    public static final int TYPE_IMG_FORMAT_JPEG = 0x00;
    public static final int TYPE_IMG_FORMAT_HEIF  = 0x01;

    public final static int TYPE_USE_INPUT_SURFACE = 0;

    public static final String TYPE_AREMOJI_MODE_FACE = "avatar,FACE";
    public static final String TYPE_AREMOJI_MODE_BODY_TRACKING = "avatar,BODY_TRACKING";
    public static final String TYPE_AREMOJI_MODE_BASIC = "avatar,BASIC";
    public static final String TYPE_AREMOJI_MODE_MOTION_FIGURE = "avatar,MOTION_FIGURE";
    public static final String TYPE_AREMOJI_MODE_MASK = "avatar,MASK";

    /**
     * Native handle; EventHandler treats 0 as a released processor and drops the message.
     */
    private long mNativeContext;

    private Context context = null;
    /**
     * Set only by startProcessing and cleared by stopProcessing and release; every setEffect and
     * setEffectParameter overload is ignored with a warning while it is false.
     */
    private boolean running = false;
    /**
     * Screen size used to scale touch coordinates; it stays -1 until the four-argument
     * setTouchMargin sets it.
     */
    private float screenWidth = -1;
    private float screenHeight = -1;
    /**
     * Preview window size read back from native after each setOutputSurface; release puts both
     * back to 1. Touch X is clamped to previewHeight and touch Y to previewWidth.
     */
    private int previewHeight = 1;
    private int previewWidth = 1;
    /**
     * Format of the last capture that took a format argument; EventHandler reports it in every
     * onPictureTaken callback.
     */
    private int pictureFormat;
    /**
     * Gesture state shared by setMotionEvent and ScaleListener; scaling, set by onScaleBegin,
     * makes setMotionEvent skip single-touch handling until onScaleEnd.
     */
    private boolean objectSelected = false;
    private boolean motionInitialized = false;
    private boolean objectMoving = false;
    private boolean touchHeld = false;
    private boolean scaling = false;
    /**
     * Preview-space point of an ACTION_DOWN that landed on the object, or -1 when there is none;
     * touchHeld marks that such a down is waiting to become a drag.
     */
    private float touchDownX = -1.f;
    private float touchDownY = -1.f;
    private float marginX;
    private float marginY;
    private Handler touchHandler;
    private ScaleGestureDetector scaleDetector;
    private AssetManager assetManager;
    private EffectProcessorListener listener = null;
    private final int effectType;
    private EventHandler eventHandler;
    public static final int TYPE_USE_PREVIEW_DATA = 1;

    /**
     * Turns pinch gestures into per-callback scale deltas for native code. currentScale is
     * reseeded from native_getScaleFactor at the start of each gesture when that value is
     * positive, so the deltas continue from the native scale rather than from 1.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float currentScale = 1.0f;

        private float scaleDelta;

        public boolean onScale(ScaleGestureDetector detector) {
            objectMoving = false;
            // Example: currentScale 1.2 and a detector factor of 1.05 give a scale of 1.26, so a
            // delta of 0.06 is sent and 1.26 becomes the base for the next callback.
            float scale = currentScale * detector.getScaleFactor();
            scaleDelta = scale - currentScale;
            currentScale = scale;

            native_setScaleFactorDelta(scaleDelta);
            return true;
        }

        /**
         * Selects the object and starts scaling without any hit test. Event 4 is the same select
         * code that setMotionEvent sends, and event 6 is logged as begin-scale.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.e(TAG, "AREmojiGesture: Selected! Object is selected!");
            objectSelected = true;
            objectMoving = false;
            scaling = true;
            Log.e(TAG, "AREmojiGesture: native send event - MOTION_SELECT");
            native_setMotionEvent(4, 0, 0);
            float scaleFactor = native_getScaleFactor();
            if (scaleFactor > 0)
                currentScale = scaleFactor;
            Log.e(TAG, "AREmojiGesture: native send event - MOTION_BEGIN_SCALE");
            native_setMotionEvent(6, 0, 0);
            return super.onScaleBegin(detector);
        }

        /**
         * Clears scaling so the next setMotionEvent resumes single-touch handling, and sends event
         * 7 to native once the pinch ends.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            objectMoving = false;
            scaling = false;
            native_setMotionEvent(7, 0, 0);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Delivers native events on the looper chosen by the constructor, so listener callbacks run on
     * that looper's thread.
     */
    private class EventHandler extends Handler {
        private SecEffectProcessor processor;

        public EventHandler(SecEffectProcessor proc, Looper looper) {
            super(looper);
            processor = proc;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage, what = " + msg.what + " arg1 = " + msg.arg1 + " arg2 = " + msg.arg2);
            // An mNativeContext of 0 means no native state remains, so queued events are dropped
            // here.
            if (processor.mNativeContext == 0) {
                Log.w(TAG, "SecEffectProcessor went away with unhandled events");
                return;
            }
            switch (msg.what) {
                // Messages 2 and 3 carry picture bytes in obj, and what is passed on as
                // captureType. An arg1 of 1 selects the ByteBuffer callback with the array wrapped
                // without copying; any other value selects the byte[] callback. Messages with no
                // data or no listener are skipped, and listener exceptions are printed rather than
                // thrown.
                case 2:
                case 3: {
                    if (msg.obj == null || listener == null)
                        break;
                    try {
                        if (msg.arg1 == 1) {
                            ByteBuffer buffer = ByteBuffer.wrap((byte[]) msg.obj);
                            listener.onPictureTaken(msg.what, buffer, pictureFormat);
                        } else {
                            listener.onPictureTaken(msg.what, (byte[]) msg.obj, pictureFormat);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Message 1 forwards arg1 to onInfo.
                case 1: {
                    if (listener != null)
                        listener.onInfo(msg.arg1);
                    break;
                }
                default: {
                    Log.e(TAG, "Unknown message type " + msg.what);
                    break;
                }
            }
        }
    }

    /**
     * The callback looper is the calling thread's, or else the main looper; with neither,
     * postEventFromNative drops every event. native_setup runs before native_setAssetManger, here
     * with effect type 0.
     */
    public SecEffectProcessor(Context context) throws IllegalStateException {
        Looper looper = null;

        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        effectType = 0;
        native_setup(new WeakReference<>(this), effectType);
        assetManager = context.getAssets();
        native_setAssetManger(assetManager);
        this.context = context;
    }

    /**
     * Same as the one-argument constructor except that effectFilterType is passed to native_setup.
     */
    public SecEffectProcessor(Context context, int effectFilterType) throws IllegalStateException {
        Looper looper = null;

        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        effectType = effectFilterType;
        native_setup(new WeakReference<>(this), effectType);
        assetManager = context.getAssets();
        native_setAssetManger(assetManager);
        this.context = context;
    }

    /**
     * An explicit looper takes priority; a null one falls back to the calling thread's looper and
     * then to the main looper.
     */
    public SecEffectProcessor(Context context, int effectFilterType, Looper looper) throws IllegalStateException {
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        effectType = effectFilterType;
        native_setup(new WeakReference<>(this), effectType);
        assetManager = context.getAssets();
        native_setAssetManger(assetManager);
        this.context = context;
    }

    public SecEffectProcessor(Context context, Looper looper)throws IllegalStateException {
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        effectType = 0;
        native_setup(new WeakReference<>(this), effectType);
        assetManager = context.getAssets();
        native_setAssetManger(assetManager);
        this.context = context;
    }

    /**
     * Uses the given AssetManager instead of context.getAssets(), so context is not dereferenced
     * here and may be null. With a null context, initializeMotionEngine does nothing.
     */
    public SecEffectProcessor(Context context, Looper looper, AssetManager manager) throws IllegalStateException {
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        effectType = 0;
        native_setup(new WeakReference<>(this), effectType);
        assetManager = manager;
        native_setAssetManger(assetManager);
        this.context = context;
    }

    public SecEffectProcessor(Context context, int effectFilterType, int transform, Looper looper) throws IllegalStateException {
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        effectType = effectFilterType;
        native_setup(new WeakReference<>(this), effectType);
        // The transform is sent after native_setup; for example, TYPE_TRANSFORM_ROT_90 becomes the
        // string processor,transform=4.
        setProcessorParameter("processor,transform=" + transform);
        assetManager = context.getAssets();
        native_setAssetManger(assetManager);
        this.context = context;
    }

    /**
     * Unwraps the WeakReference given to native_setup and queues arg1 as what, arg2 and arg3 as
     * the message's arg1 and arg2, and obj as the payload. A collected processor or a missing
     * handler drops the event; the weak reference does not keep the processor reachable.
     */
    private static void postEventFromNative(Object weakReference, int arg1, int arg2, int arg3, Object obj) {
        if (weakReference == null) {
            return;
        }

        SecEffectProcessor effectProcessor = (SecEffectProcessor) ((WeakReference) weakReference).get();
        if (effectProcessor == null)
            return;
        if (effectProcessor.eventHandler != null) {
            Message m = effectProcessor.eventHandler.obtainMessage(arg1, arg2, arg3, obj);
            effectProcessor.eventHandler.sendMessage(m);
        } else {
            Log.e(TAG, "mEventHandler is null");
        }
    }

    public synchronized void initialize() { native_initialize(); }

    /**
     * Stops native processing first if it is running, then frees native state. It then removes
     * every queued callback and message (null token), so pending events are not delivered
     * afterwards. The preview size returns to 1.
     */
    public synchronized void release() {
        if (running) {
            running = false;
            native_stop();
        }
        native_release();
        if (eventHandler != null)
            eventHandler.removeCallbacksAndMessages(null);
        previewHeight = 1;
        previewWidth = 1;
    }

    public void setCameraMode(int mode) { native_setCameraMode(mode); }

    public void setEffect(int effect) {
        if (running)
            native_setEffect_internal(effect);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    /**
     * A null file name is rejected with the same not-running warning.
     */
    public void setEffect(String strEffectFileName) {
        if (running && strEffectFileName != null)
            native_setEffect_external(strEffectFileName);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    public void setEffect(String strEffectFileName, AssetManager manager) {
        if (running)
            native_setEffect_assetManager(strEffectFileName, manager);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    public void setEffectParameter(String parameter) {
        if (running)
            native_setEffect_parameter(parameter);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    public void setEffectParameter(int type, byte[] data) {
        if (running)
            native_setEffect_parameters(type, data);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    public void setEffectParameter(int id, Object object, int width, int height) {
        if (running)
            native_setEffect_parameter_generic(id, object, width, height);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    public void setEffectParameter(int type, Object facesObj, byte[] faceData) {
        if (running)
            native_setEffect_parameter_generic_extended(type, facesObj, faceData);
        else
            Log.w(TAG, "EffectProcessor is not running.");
    }

    public synchronized void setEffectProcessorListener(EffectProcessorListener effectProcessorListener) {
        Log.i(TAG, "setEffectProcessorListener");
        listener = effectProcessorListener;
    }

    public void setInputSurface(SurfaceTexture surface) { native_setInputSurface(surface); }

    /**
     * Reads the preview window size back from native after the surface is set; setMotionEvent
     * clamps touch points to these values.
     */
    public void setOutputSurface(Surface surface) {
        native_setOutputSurface(surface);
        previewHeight = native_getPreviewWindowHeight();
        previewWidth = native_getPreviewWindowWidth();
    }

    public void setOutputSurface(Surface surface, int type) {
        native_setOutputSurfaceType(surface, type);
        previewHeight = native_getPreviewWindowHeight();
        previewWidth = native_getPreviewWindowWidth();
    }

    public void setProcessorParameter(String parameter) { native_setProcessor_parameter(parameter); }

    public void setRecordingSurface(Surface surface) { native_setRecordingSurface(surface); }

    public void setSaveAsFlipped(int flip) { native_setSaveAsFlipped(flip); }

    public synchronized void snapshot() { native_snapshot(); }

    /**
     * Stores imgFormat before capturing so that the later onPictureTaken callback reports it.
     */
    public synchronized void takepicture(int imgFormat) {
        pictureFormat = imgFormat;
        native_snapcapture(imgFormat);
    }

    /**
     * This passes TYPE_IMG_FORMAT_JPEG but leaves pictureFormat unchanged, so
     * callbacks report the last stored format.
     */
    public synchronized void takepicture() { native_snapcapture(TYPE_IMG_FORMAT_JPEG); }

    /**
     * Returns false without calling native code if already running; the flag is set before
     * native_start.
     */
    public synchronized boolean startProcessing() {
        if (running)
            return false;
        running = true;
        native_start();
        return true;
    }

    /**
     * Returns false if not running; the flag is cleared before native_stop.
     */
    public synchronized boolean stopProcessing() {
        if (!running)
            return false;
        running = false;
        native_stop();
        return true;
    }

    public synchronized void takepicture(ByteBuffer jpegdata, int imgFormat) {
        Log.d(TAG, "SecEffectProcessor.java >> takepicture(ByteBuffer jpegdata, int imgFormat : "
                + imgFormat + ")");
        // pictureFormat is stored before the null check, so a null buffer still changes it before
        // the exception is thrown.
        pictureFormat = imgFormat;
        if (jpegdata != null) {
            // The length passed is remaining(), the byte count from the buffer's position to its
            // limit.
            native_takepicture_buffer(jpegdata, jpegdata.remaining(), imgFormat);
        } else {
            throw new NullPointerException("JPEG is null");
        }
    }

    /**
     * TYPE_IMG_FORMAT_JPEG is passed, and pictureFormat keeps its previous value.
     */
    public synchronized void takepicture(ByteBuffer jpegdata) {
        Log.d(TAG, "SecEffectProcessor.java >> takepicture(ByteBuffer jpegdata)");
        if (jpegdata != null) {
            native_takepicture_buffer(jpegdata, jpegdata.remaining(), TYPE_IMG_FORMAT_JPEG);
        } else {
            throw new NullPointerException("JPEG is null");
        }
    }

    public synchronized void takepicture(byte[] jpegdata, int imgFormat) {
        Log.d(TAG, "SecEffectProcessor.java >> takepicture(byte[] jpegdata, int imgFormat : "
                + imgFormat + ")");
        // As in the buffer variant, pictureFormat is updated even when jpegdata is null.
        pictureFormat = imgFormat;
        if (jpegdata != null) {
            native_takepicture_array(jpegdata, imgFormat);
        } else {
            throw new NullPointerException("JPEG is null");
        }
    }

    public synchronized void takepicture(byte[] jpegdata) {
        Log.d(TAG, "SecEffectProcessor.java >> takepicture(byte[] jpegdata)");
        if (jpegdata != null) {
            native_takepicture_array(jpegdata, TYPE_IMG_FORMAT_JPEG);
        } else {
            throw new NullPointerException("JPEG is null");
        }
    }

    /**
     * Callbacks run on the EventHandler looper. captureType is message code 2 or 3, and the
     * message's arg1 decides which onPictureTaken overload is called.
     */
    public interface EffectProcessorListener {
        void onInfo(int infoType);

        void onPictureTaken(int captureType, ByteBuffer jpegByteBuffer, int imgFormat);

        void onPictureTaken(int captureType, byte[] jpegByteArray, int imgFormat);
    }

    /**
     * Runs only once, and only with a non-null context. The scale detector posts on a handler
     * bound to the main looper. Margins are reset to 0 here, so setTouchMargin has to come after
     * this call to take effect.
     */
    public synchronized void initializeMotionEngine() {
        if (context != null && !motionInitialized) {
            motionInitialized =  true;
            touchHandler = new Handler(context.getMainLooper());
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener(), touchHandler);
            marginX = 0;
            marginY = 0;
            objectSelected = false;
            objectMoving = false;
            scaling = false;
        }
    }

    /**
     * Returns true while a pinch or drag of the object is in progress. Without
     * initializeMotionEngine it returns false and forwards nothing.
     */
    public boolean setMotionEvent(MotionEvent event) {
        if (motionInitialized) {
            // The scale detector sees every event first, so onScaleBegin can set scaling before
            // the single-touch path below checks it.
            scaleDetector.onTouchEvent(event);
            if (!scaling) {
                // Map screen coordinates to preview window coordinates and clamp to its bounds
                float previewX = (event.getX() - marginX) * previewHeight / screenWidth;
                // Both axes are scaled by previewHeight / screenWidth. For example, with
                // screenWidth 1080, previewHeight 720, margin 0 and x 540, previewX is 360. previewX is
                // clamped to [0, previewHeight] and previewY to [0, previewWidth].
                float previewY = (event.getY() - marginY) * previewHeight / screenWidth;
                // While screenWidth is still -1, any point to the right of the margin maps to a
                // negative value and clamps to 0.
                previewX = (previewX >= previewHeight) ? previewHeight : ((previewX <= 0.f) ? 0.f : previewX);
                previewY = (previewY >= previewWidth) ? previewWidth : ((previewY <= 0.f) ? 0.f : previewY);
                // The hit test and the native selection flag are both read on every event; a hit
                // on an unselected object selects it before the action is handled.
                boolean objectHit = native_isHitObject(previewX, previewY);
                objectSelected = native_isObjectSelected();
                if (!objectSelected && objectHit) {
                    Log.e(TAG, "AREmojiGesture: Selected! Object is selected!");
                    objectSelected = true;
                    objectMoving = false;
                    scaling = false;
                    Log.e(TAG, "AREmojiGesture: native send event - MOTION_SELECT");
                    native_setMotionEvent(4, previewX , previewY);
                }
                if (objectSelected) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        // A down on the object arms a drag from that point; a down anywhere else
                        // sends event 5 and disarms.
                        case MotionEvent.ACTION_DOWN: {
                            if (objectHit) {
                                touchDownX = previewX;
                                touchDownY = previewY;
                                touchHeld = true;
                                break;
                            } else {
                                native_setMotionEvent(5, previewX, previewY);
                                touchDownX = -1;
                                touchDownY = -1;
                                touchHeld = false;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (touchHeld) {
                                float diffX = Math.abs(previewX - touchDownX);
                                float diffY = Math.abs(previewY - touchDownY);
                                // A drag starts only after 10 preview units of travel. A down at
                                // (100, 100) and a move to (106, 108) give sqrt(36 + 64) = 10, so
                                // event 1 is sent and moving begins; shorter moves keep the drag
                                // armed.
                                if ((float) Math.sqrt(diffX * diffX + diffY * diffY) >= 10.f) {
                                    Log.e(TAG, "AREmojiGesture: Object is hanging!");
                                    native_setMotionEvent(1, previewX, previewY);
                                    objectMoving = true;
                                    touchHeld = false;
                                    touchDownX = -1;
                                    touchDownY = -1;
                                }
                            }
                            // Once moving, each move sends event 2 with the current point,
                            // including the move that started the drag.
                            if (objectMoving) {
                                Log.e(TAG, "AREmojiGesture: Object is moving!");
                                native_setMotionEvent(2, previewX, previewY);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        // Up or cancel ends a drag with event 3. A down that never passed the
                        // threshold leaves touchHeld set until the next down.
                        case MotionEvent.ACTION_UP: {
                            if (objectMoving) {
                                objectMoving = false;
                                Log.e(TAG, "AREmojiGesture: Object is landing!");
                                native_setMotionEvent(3, previewX, previewY);
                            }
                        }
                        default:
                    }
                } else {
                    // Neither the hit test nor native code reports a selection, so the local
                    // gesture state is cleared.
                    objectSelected = false;
                    objectMoving = false;
                    scaling = false;
                }
            }
            return (scaling || objectMoving);
        }
        return false;
    }

    /**
     * Returns the value cached by the last setMotionEvent or onScaleBegin, not a new native query.
     */
    public boolean isObjectSelected() { return objectSelected; }

    /**
     * Keeps the stored screen size; only the offset subtracted from touch coordinates changes.
     */
    public void setTouchMargin(float marginX, float marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
        Log.e(TAG, "setTouchMargin mMarginX : " + marginX + ", mMarginY : " + marginY);
    }

    /**
     * screenWidth is the divisor for both touch axes in setMotionEvent.
     */
    public void setTouchMargin(float marginX, float marginY, float screenWidth, float screenHeight) {
        this.marginX = marginX;
        this.marginY = marginY;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        Log.e(TAG, "setTouchMargin mMarginX : " + marginX + ", mMarginY : " + marginY + ", Screen size : "
                + screenWidth + "x" + screenHeight);
    }

    private native int native_getPreviewWindowHeight();

    private native int native_getPreviewWindowWidth();

    private native float native_getScaleFactor();

    private static native void native_init();

    private native void native_initialize();

    private native boolean native_isHitObject(float posX, float posY);

    private native boolean native_isObjectSelected();

    private native void native_release();

    private native void native_setAssetManger(Object assetManager);

    private native void native_setCameraMode(int mode);

    private native boolean native_setEffect_assetManager(String str, Object assetManager);

    private native boolean native_setEffect_external(String str);

    private native boolean native_setEffect_internal(int effectType);

    private native boolean native_setEffect_parameter(String str);

    private native boolean native_setEffect_parameter_generic(int type, Object object, int width, int height);

    private native boolean native_setEffect_parameter_generic_extended(int type, Object object, byte[] data);

    private native boolean native_setEffect_parameters(int type, byte[] data);

    private native void native_setInputSurface(Object inputSurface);

    private native void native_setMotionEvent(int type, float posX, float posY);

    private native void native_setOutputSurface(Object outputSurface);

    private native void native_setOutputSurfaceType(Object outputSurface, int type);

    private native boolean native_setProcessor_parameter(String str);

    private native void native_setRecordingSurface(Object outputSurface);

    private native void native_setSaveAsFlipped(int flip);

    private native void native_setScaleFactorDelta(float delta);

    /**
     * The WeakReference passed in here is the type that postEventFromNative unwraps.
     */
    private final native void native_setup(Object object, int effectType) throws IllegalStateException;

    private native void native_snapcapture(int imgFormat);

    private native void native_snapshot();

    private native boolean native_start();

    private native boolean native_stop();

    private native void native_takepicture_array(byte[] data, int format);

    private native void native_takepicture_buffer(Object data, int remaining, int format);
}
