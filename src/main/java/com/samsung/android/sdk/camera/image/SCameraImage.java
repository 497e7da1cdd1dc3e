package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A picture held as a Bitmap: read from a JPEG file or from encoded bytes, or wrapped from a
 * Bitmap (which it copies).
 */
public class SCameraImage {
    /**
     * The format of an encoded JPEG picture.
     */
    public static final int FORMAT_JPEG = 3;

    private Bitmap bitmap;

    public SCameraImage(String filePath, int format) {
        checkFormat(format);
        bitmap = BitmapFactory.decodeFile(filePath);
    }

    public SCameraImage(int format, byte[] data) {
        checkFormat(format);
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public SCameraImage(Bitmap source) {
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static void checkFormat(int format) {
        if (format != FORMAT_JPEG) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
    }

    /**
     * @return a copy of the picture, or null when it could not be read or was released
     */
    public Bitmap getBitmap() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public byte[] getJpegStream() {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public boolean saveAsJpeg(String filePath, int quality) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
