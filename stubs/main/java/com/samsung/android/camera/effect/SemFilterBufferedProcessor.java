/*
 * Stand-in for the phone maker's framework filter processor (com.samsung.android.camera.effect),
 * which is not here. It keeps the effect and parameter it is given and "filters" by a plain
 * operation of its own: it inverts each pixel's colour, keeping the size and alpha.
 */
package com.samsung.android.camera.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SemFilterBufferedProcessor {
    private boolean initialized;
    private Object effect;
    private String parameter;

    public void initialize() {
        initialized = true;
    }

    public void release() {
        initialized = false;
        effect = null;
    }

    public void setEffect(int id) {
        effect = id;
    }

    public void setEffect(String id) {
        effect = id;
    }

    public void setFilterParameter(String parameter) {
        this.parameter = parameter;
    }

    public Object processImage(Bitmap data) {
        if (!initialized || data == null) {
            return null;
        }
        int width = data.getWidth();
        int height = data.getHeight();
        int[] pixels = new int[width * height];
        data.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xff000000) | (~pixels[i] & 0x00ffffff);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public void processImage(String inputFileName, String outputFileName) {
        Bitmap result = (Bitmap) processImage(BitmapFactory.decodeFile(inputFileName));
        if (result == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(outputFileName)) {
            result.compress(Bitmap.CompressFormat.JPEG, 98, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Filters a JPEG stream; the answer is a direct buffer with the filtered JPEG.
     */
    public ByteBuffer processImage(ByteBuffer jpeg, int size) {
        byte[] bytes = new byte[size];
        jpeg.duplicate().get(bytes, 0, size);
        Bitmap result = (Bitmap) processImage(BitmapFactory.decodeByteArray(bytes, 0, size));
        if (result == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 98, out);
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
        buffer.put(out.toByteArray());
        buffer.flip();
        return buffer;
    }
}
