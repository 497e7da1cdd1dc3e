/*
 * Sorts sizes from smallest to largest area; equal areas put the narrower size first, so 300x400
 * comes before 400x300.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area, then by width.
 */
public class SizeAreaComparator implements Comparator<Size> {
    @Override
    public int compare(Size a, Size b) {
        // Multiplying as long keeps large sizes from overflowing int.
        int byArea = Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
        return byArea != 0 ? byArea : Integer.compare(a.getWidth(), b.getWidth());
    }
}
