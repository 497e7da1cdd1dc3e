/*
 * Stand-in for the phone maker's camera effect renderer (the native library
 * "camera_effect_processor_jni") behind SecEffectProcessor and SecEffectThumbnailProcessor, which
 * is not here. Robolectric instruments both classes (robolectric.properties) and these shadows
 * implement their native methods. The engine renders nothing: it keeps what it is told (effect,
 * parameters, surfaces, camera mode, the AR object's place, selection and scale) and answers the
 * queries from that state. Its preview window is the output surface's size, as the surface
 * utilities (NativeUtil) know it. It answers each capture request (takepicture, snapshot, snap
 * capture) with a picture event through postEventFromNative: a JPEG of the preview size, with the
 * given picture drawn into it when there is one. The AR object is a disc in the preview window,
 * a quarter of its smaller side across at scale 1, centred until it is dragged.
 */
package nativeside;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.effect.SecEffectProcessor;
import com.samsung.android.camera.effect.SecEffectThumbnailProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Keeps the state of each shadowed processor in public fields that tests can read, and
 * native_setup puts an odd, so nonzero, handle into the processor's mNativeContext field, which
 * native_release sets back to 0.
 */
public final class EffectEngine {
    /** Picture events: a capture result (2) and a snapshot (3). */
    public static final int PICTURE = 2;
    public static final int SNAPSHOT = 3;

    private EffectEngine() {
    }

    @Implements(SecEffectProcessor.class)
    public static class Processor {
        @RealObject
        private SecEffectProcessor real;
        private Object owner;
        public int effectType;
        public boolean initialized;
        public boolean running;
        public int cameraMode = -1;
        public Object inputSurface;
        public Surface outputSurface;
        public int outputSurfaceType = -1;
        public Surface recordingSurface;
        public Object effect;
        public Object effectAssets;
        public String effectParameter;
        public final Map<Integer, Object> effectParameters = new HashMap<>();
        public final List<String> processorParameters = new ArrayList<>();
        public int saveAsFlipped;
        public float scale = 1f;
        public boolean selected;
        public float objectX = -1;
        public float objectY = -1;
        public final List<Integer> motions = new ArrayList<>();

        @Implementation
        protected static void native_init() {
        }

        @Implementation
        protected void native_setup(Object weakThis, int effectType) {
            // The handle of the engine's own object, as the renderer keeps it in mNativeContext.
            ReflectionHelpers.setField(real, "mNativeContext", (long) System.identityHashCode(this) | 1L);
            owner = weakThis;
            this.effectType = effectType;
        }

        @Implementation
        protected void native_setAssetManger(Object assetManager) {
            effectAssets = assetManager;
        }

        @Implementation
        protected void native_initialize() {
            initialized = true;
        }

        @Implementation
        protected void native_release() {
            ReflectionHelpers.setField(real, "mNativeContext", 0L);
            initialized = false;
            running = false;
            effect = null;
        }

        @Implementation
        protected void native_setCameraMode(int mode) {
            cameraMode = mode;
        }

        @Implementation
        protected boolean native_start() {
            running = true;
            return true;
        }

        @Implementation
        protected boolean native_stop() {
            running = false;
            return true;
        }

        @Implementation
        protected boolean native_setEffect_internal(int type) {
            effect = type;
            return true;
        }

        @Implementation
        protected boolean native_setEffect_external(String name) {
            effect = name;
            return true;
        }

        @Implementation
        protected boolean native_setEffect_assetManager(String name, Object assetManager) {
            effect = name;
            effectAssets = assetManager;
            return true;
        }

        @Implementation
        protected boolean native_setEffect_parameter(String parameter) {
            effectParameter = parameter;
            return true;
        }

        @Implementation
        protected boolean native_setEffect_parameters(int type, byte[] data) {
            effectParameters.put(type, data);
            return true;
        }

        @Implementation
        protected boolean native_setEffect_parameter_generic(int type, Object object, int width, int height) {
            effectParameters.put(type, object);
            return true;
        }

        @Implementation
        protected boolean native_setEffect_parameter_generic_extended(int type, Object object, byte[] data) {
            effectParameters.put(type, data);
            return true;
        }

        @Implementation
        protected boolean native_setProcessor_parameter(String parameter) {
            processorParameters.add(parameter);
            return true;
        }

        @Implementation
        protected void native_setInputSurface(Object surface) {
            inputSurface = surface;
        }

        @Implementation
        protected void native_setOutputSurface(Object surface) {
            outputSurface = (Surface) surface;
        }

        @Implementation
        protected void native_setOutputSurfaceType(Object surface, int type) {
            outputSurface = (Surface) surface;
            outputSurfaceType = type;
        }

        @Implementation
        protected void native_setRecordingSurface(Object surface) {
            recordingSurface = (Surface) surface;
        }

        @Implementation
        protected void native_setSaveAsFlipped(int flip) {
            saveAsFlipped = flip;
        }

        private Size preview() {
            return outputSurface == null ? new Size(0, 0) : NativeUtil.getSurfaceSize(outputSurface);
        }

        @Implementation
        protected int native_getPreviewWindowWidth() {
            return preview().getWidth();
        }

        @Implementation
        protected int native_getPreviewWindowHeight() {
            return preview().getHeight();
        }

        @Implementation
        protected float native_getScaleFactor() {
            return scale;
        }

        @Implementation
        protected void native_setScaleFactorDelta(float delta) {
            scale += delta;
        }

        @Implementation
        protected boolean native_isHitObject(float x, float y) {
            Size size = preview();
            float centreX = objectX < 0 ? size.getWidth() / 2f : objectX;
            float centreY = objectY < 0 ? size.getHeight() / 2f : objectY;
            float radius = Math.min(size.getWidth(), size.getHeight()) / 8f * scale;
            return Math.hypot(x - centreX, y - centreY) <= radius;
        }

        @Implementation
        protected boolean native_isObjectSelected() {
            return selected;
        }

        /** 1 drag start, 2 drag move, 3 drag end, 4 select, 5 touch-down off the object, 6 and 7 pinch. */
        @Implementation
        protected void native_setMotionEvent(int type, float x, float y) {
            motions.add(type);
            if (type == 4) {
                selected = true;
            } else if (type == 5) {
                selected = false;
            } else if (type == 1 || type == 2) {
                objectX = x;
                objectY = y;
            }
        }

        @Implementation
        protected void native_snapcapture(int format) {
            post(PICTURE, 0, picture(null));
        }

        @Implementation
        protected void native_snapshot() {
            post(SNAPSHOT, 0, picture(null));
        }

        @Implementation
        protected void native_takepicture_array(byte[] data, int format) {
            post(PICTURE, 0, picture(data));
        }

        @Implementation
        protected void native_takepicture_buffer(Object data, int remaining, int format) {
            byte[] bytes = new byte[remaining];
            ((ByteBuffer) data).duplicate().get(bytes);
            post(PICTURE, 1, picture(bytes));
        }

        private byte[] picture(byte[] given) {
            Size size = preview();
            Bitmap frame = Bitmap.createBitmap(Math.max(1, size.getWidth()), Math.max(1, size.getHeight()), Bitmap.Config.ARGB_8888);
            Bitmap source = given == null ? null : BitmapFactory.decodeByteArray(given, 0, given.length);
            if (source != null) {
                new Canvas(frame).drawBitmap(source, null, new Rect(0, 0, frame.getWidth(), frame.getHeight()), null);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }

        private void post(int what, int arg1, byte[] picture) {
            ReflectionHelpers.callStaticMethod(SecEffectProcessor.class, "postEventFromNative",
                    ClassParameter.from(Object.class, owner), ClassParameter.from(int.class, what),
                    ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, picture));
        }
    }

    @Implements(SecEffectThumbnailProcessor.class)
    public static class Thumbnails {
        public boolean set;
        public int drawFunction = -1;
        public int externalEffect = -1;
        public String library;
        public String description;
        public int effect = -1;
        public final Map<Integer, byte[]> effectParameters = new HashMap<>();
        public int bindings;
        public Size frameSize;
        public byte[] frame;
        public int draws;
        public float alpha;

        @Implementation
        protected static void native_init() {
        }

        @Implementation
        protected void native_setup(Object weakThis) {
            set = true;
        }

        @Implementation
        protected void native_initialize(int drawFunction) {
            this.drawFunction = drawFunction;
        }

        @Implementation
        protected void native_initExternalEffect(int progfunc, String library, String description) {
            externalEffect = progfunc;
            this.library = library;
            this.description = description;
        }

        @Implementation
        protected void native_setEffect(int progfunc) {
            effect = progfunc;
        }

        @Implementation
        protected void native_setEffect_parameter(int id, byte[] data) {
            effectParameters.put(id, data);
        }

        @Implementation
        protected void native_setSurfaceTexture(Object surfaceTexture, int width, int height) {
            bindings++;
            frameSize = new Size(width, height);
        }

        @Implementation
        protected void native_setPreviewData(int width, int height, byte[] data) {
            frame = data;
        }

        @Implementation
        protected void native_draw(float[] mvp, float[] mvpRotated, float[] st, float alpha) {
            draws++;
            this.alpha = alpha;
        }

        @Implementation
        protected void native_release() {
            set = false;
            frame = null;
        }
    }
}
