/*
 * Drives a native thumbnail effect renderer guarded by an initialized flag. initExternalEffect
 * creates a SurfaceTexture on first use and sets the flag; until then draw, setEffect,
 * setEffectParameter and setPreviewData return at once, and initialize does not change the flag.
 * setPreviewData resizes and rebinds the texture only when the frame size changes. release frees
 * the native state and the texture and clears the stored size. Every public method is synchronized
 * on the instance, so these steps do not interleave across threads.
 */
package com.samsung.android.camera.effect;

import android.graphics.SurfaceTexture;

import java.lang.ref.WeakReference;

public class SecEffectThumbnailProcessor {

    static {
        // Loads the same JNI library that SecEffectProcessor loads, before the class-level
        // native_init is called.
        System.loadLibrary("camera_effect_processor_jni");
        native_init();
    }

    public static final int TYPE_RECTANGLE = 1;
    public static final int TYPE_ROUND_RECTANGLE = 2;

    public static final String STRING_SMART_FILTER = "com.samsung.android.provider.filterprovider.libsmartfilter.so";
    public static final String STRING_NO_EFFECT = "com.samsung.android.provider.filterprovider.libnoeffect.so";

    private boolean frontCamera = false;
    private boolean initialized = false;
    private SurfaceTexture surfaceTexture = null;
    private long mNativeContext;
    /**
     * Last frame size bound to the texture; the value 0 set by release makes the next
     * setPreviewData rebind.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    public SecEffectThumbnailProcessor() throws IllegalStateException {
        native_setup(new WeakReference<>(this));
    }

    public synchronized void draw(float[] mvpMatrix, float[] mvpMatrixSRot, float[] stMatrix,
                                  float alpha) {
        if (!initialized) {
            return;
        }
        native_draw(mvpMatrix, mvpMatrixSRot, stMatrix, alpha);
    }

    /**
     * The texture is created only when none exists, so repeat calls reuse it while still loading a
     * new effect each time.
     */
    public synchronized void initExternalEffect(int progfunc, String soFile, String xmlFile) {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
            initialized = true;
        }
        native_initExternalEffect(progfunc, soFile, xmlFile);
    }

    public synchronized void initialize(int drawFunction) { native_initialize(drawFunction); }

    public synchronized boolean isFrontCamera() { return frontCamera; }

    public synchronized void setFrontCamera(boolean frontCamera) { this.frontCamera = frontCamera; }

    public synchronized boolean isInitialized() { return initialized; }

    /**
     * Frees native state and the texture. A later initExternalEffect creates a new texture, which
     * the next frame sizes and binds, as the stored preview size is cleared here.
     */
    public synchronized void release() {
        if (!initialized) {
            return;
        }
        native_release();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        previewWidth = 0;
        previewHeight = 0;
        initialized = false;
    }

    public synchronized void setEffect(int progfunc) {
        if (!initialized) {
            return;
        }
        native_setEffect(progfunc);
    }

    public synchronized void setEffectParameter(int id, byte[] data) {
        if (!initialized) {
            return;
        }
        native_setEffect_parameter(id, data);
    }

    public synchronized void setPreviewData(int width, int height, byte[] previewData) {
        if (!initialized) {
            return;
        }
        // Example: a 1280x720 frame after 640x480 frames resizes the buffer and passes the texture
        // to native once; later 1280x720 frames skip this block.
        if (previewWidth != width || previewHeight != height) {
            surfaceTexture.setDefaultBufferSize(width, height);
            previewWidth = width;
            previewHeight = height;
            native_setSurfaceTexture(surfaceTexture, width, height);
        }
        native_setPreviewData(width, height, previewData);
    }

    private native void native_draw(float[] mvpMatrix, float[] mvpMatrixSRot, float[] stMatrix,
                                    float alpha);

    private static native void native_init();

    private native void native_initExternalEffect(int progfunc, String soFile, String xmlFile);

    private native void native_initialize(int progfunc);

    private native void native_release();

    private native void native_setEffect(int progfunc);

    private native void native_setEffect_parameter(int id, byte[] data);

    private native void native_setPreviewData(int width, int height, byte[] previewData);

    private native void native_setSurfaceTexture(Object surfaceTexture, int width, int height);

    private native void native_setup(Object weakReference) throws IllegalStateException;
}
