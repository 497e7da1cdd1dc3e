/*
 * Wraps a byte buffer as an android.media.Image so frame data can be passed where an Image is
 * expected. Both overloads read the whole buffer, from position 0 up to its limit. NV21 data at
 * least width times height bytes long is split into a Y plane and an interleaved VU plane; any
 * other data gets a single plane.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Makes an Image over a buffer: one plane for JPEG, or the Y and interleaved VU planes of NV21.
 */
public final class ProcessorImageUtil {
    private ProcessorImageUtil() {
    }

    public static Image createInstance(ByteBuffer buffer, int format, int width, int height) {
        return createInstance(buffer, format, width, height, false);
    }

    /**
     * @param copy true makes the image keep its own copy of the buffer's bytes
     */
    public static Image createInstance(ByteBuffer buffer, int format, int width, int height, boolean copy) {
        // The duplicate has its own position, so the caller's buffer keeps its position and limit.
        ByteBuffer data = buffer.duplicate();
        data.position(0);
        if (copy) {
            // Without copy, the image shares the caller's bytes and later writes to the buffer
            // show through; with copy, a new direct buffer holds the bytes.
            ByteBuffer own = ByteBuffer.allocateDirect(data.remaining());
            own.put(data);
            own.flip();
            data = own;
        }
        return new BufferImage(data, format, width, height);
    }

    private static final class BufferImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        /**
         * Set from System.nanoTime when the image is made, not from any capture time.
         */
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        BufferImage(ByteBuffer data, int format, int width, int height) {
            this.format = format;
            this.width = width;
            this.height = height;
            // For a 4x2 NV21 frame of 12 bytes, Y is bytes 0 to 7 and VU is bytes 8 to 11, both
            // with row stride 4; the pixel stride of 2 steps over interleaved V and U bytes. A
            // buffer shorter than 8 bytes falls to the single-plane branch.
            if (format == ImageFormat.NV21 && data.remaining() >= width * height) {
                ByteBuffer y = data.duplicate();
                y.limit(y.position() + width * height);
                ByteBuffer vu = data.duplicate();
                vu.position(data.position() + width * height);
                planes = new Plane[]{new BufferPlane(y.slice(), width, 1), new BufferPlane(vu.slice(), width, 2)};
            } else {
                // JPEG data has no rows, so its row stride is 0; other formats get the width as
                // row stride.
                planes = new Plane[]{new BufferPlane(data.slice(), format == ImageFormat.JPEG ? 0 : width, 1)};
            }
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Nothing is released here: the planes only view the buffer, which is freed once nothing
         * refers to it.
         */
        @Override
        public void close() {
        }
    }

    private static final class BufferPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        BufferPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
