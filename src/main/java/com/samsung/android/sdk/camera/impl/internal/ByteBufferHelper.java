package com.samsung.android.sdk.camera.impl.internal;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies an Image's planes, one after another, into one direct buffer that it reuses while the
 * size stays the same.
 */
public class ByteBufferHelper {
    private ByteBuffer buffer;

    public ByteBuffer getByteBuffer(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int size = 0;
        for (Image.Plane plane : planes) {
            size += plane.getBuffer().remaining();
        }
        if (buffer == null || buffer.capacity() != size) {
            buffer = ByteBuffer.allocateDirect(size);
        }
        buffer.clear();
        for (Image.Plane plane : planes) {
            buffer.put(plane.getBuffer().duplicate());
        }
        buffer.flip();
        return buffer;
    }
}
