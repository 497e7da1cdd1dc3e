/*
 * Stand-in for the phone maker's native surface, NV21 and tracking utilities, which are not here.
 * Platform facts are fixed values of this stand-in: face alignment is supported, human tracking is
 * not, and the utility version is 2. Surfaces are not drawn to: the stand-in keeps the size and
 * format it is told for each surface. convertFlexibleToNV21 is
 * plain Java and does the real conversion.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public final class NativeUtil {
    private static final Map<Surface, Size> SIZES = new WeakHashMap<>();
    private static final Map<Surface, Integer> FORMATS = new WeakHashMap<>();

    private NativeUtil() {
    }

    public static class BufferQueueAbandonedException extends Exception {
        public BufferQueueAbandonedException(String message) {
            super(message);
        }
    }

    public static boolean isFaceAlignmentSupported(Context context) {
        return true;
    }

    public static boolean isSupportHumanTracking(Context context) {
        return false;
    }

    public static int getNativeUtilVersion() {
        return 2;
    }

    private static void checkValid(Surface surface) throws BufferQueueAbandonedException {
        if (surface == null || !surface.isValid()) {
            throw new BufferQueueAbandonedException("surface is abandoned");
        }
    }

    public static synchronized void setSurfaceFormat(Surface surface, int format, boolean connect) throws BufferQueueAbandonedException {
        checkValid(surface);
        FORMATS.put(surface, format);
    }

    public static synchronized void setSurfaceFormat(Surface surface, int format) throws BufferQueueAbandonedException {
        setSurfaceFormat(surface, format, false);
    }

    public static void connectSurface(Surface surface) throws BufferQueueAbandonedException {
        checkValid(surface);
    }

    public static void disconnectSurface(Surface surface) throws BufferQueueAbandonedException {
        checkValid(surface);
    }

    public static Surface createPrivateSurface(Surface surface) {
        return surface;
    }

    public static synchronized int detectSurfaceType(Surface surface) {
        Integer format = FORMATS.get(surface);
        return format == null ? ImageFormat.PRIVATE : format;
    }

    public static synchronized void configureSurface(Surface surface, int width, int height, int format, boolean connect) throws BufferQueueAbandonedException {
        checkValid(surface);
        SIZES.put(surface, new Size(width, height));
        FORMATS.put(surface, format);
    }

    /**
     * The size the surface was configured with; a surface the stand-in has not been told of gives
     * 0x0.
     */
    public static synchronized Size getSurfaceSize(Surface surface) {
        Size size = SIZES.get(surface);
        return size == null ? new Size(0, 0) : size;
    }

    public static void setTransformImage(Surface surface, Image image, boolean mirror) throws BufferQueueAbandonedException {
        checkValid(surface);
    }

    public static synchronized void produceFrame(Surface surface, ByteBuffer buffer, int width, int height, int format) throws BufferQueueAbandonedException {
        checkValid(surface);
        SIZES.put(surface, new Size(width, height));
        FORMATS.put(surface, format);
    }

    /**
     * Copies a YUV_420_888 image, whatever its strides, into NV21: the Y plane, then V and U
     * interleaved.
     */
    public static void convertFlexibleToNV21(Image image, ByteBuffer out) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        out.clear();
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()));
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                out.put(v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride()));
                out.put(u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride()));
            }
        }
        out.flip();
    }

    public static void initializeFaceAlignment(Context context, int width, int height, int cameraMode) {
    }

    public static void unInitializeFaceAlignment(Context context) {
    }

    public static void initializeHumanTracking(Context context, int width, int height, int lensFacing, int sensorFacing, int mode) {
    }

    public static void UnInitializeHumanTracking(Context context) {
    }

    /**
     * The tracking result: no face found, as the stand-in looks for none.
     */
    public static byte[] sendFaceAlignmentResult(Context context, ByteBuffer frame, int width, int height, int deviceOrientation, int sensorOrientation, boolean arEnabled) {
        return new byte[0];
    }

    public static byte[] processHumanTracking(Context context, ByteBuffer frame, int width, int height, int deviceOrientation, int sensorOrientation, int mode, long timestamp) {
        return new byte[0];
    }
}
