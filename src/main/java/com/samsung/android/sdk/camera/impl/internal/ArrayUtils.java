/*
 * Tells whether an int array holds a value by a linear scan; a null array counts as holding
 * nothing.
 */
package com.samsung.android.sdk.camera.impl.internal;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }
}
