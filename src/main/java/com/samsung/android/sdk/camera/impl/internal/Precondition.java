/*
 * Argument checks that return the checked value, so they can wrap an assignment, and that throw
 * NullPointerException or IllegalArgumentException with a message naming the argument.
 */
package com.samsung.android.sdk.camera.impl.internal;

import java.util.Collection;

/**
 * Argument checks that throw with the caller's message.
 */
public final class Precondition {
    private Precondition() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static int checkArgumentInRange(int value, int lower, int upper, String name) {
        // Both bounds are inclusive: 11 with the range 0 to 10 gives "level is out of range of [0,
        // 10] (too high)".
        if (value < lower || value > upper) {
            throw new IllegalArgumentException(
                    String.format("%s is out of range of [%d, %d] (too %s)", name, lower, upper, value < lower ? "low" : "high"));
        }
        return value;
    }

    public static <T> Collection<T> checkCollectionElementsNotNull(Collection<T> collection, String name) {
        checkNotNull(collection, name + " must not be null");
        int index = 0;
        for (T element : collection) {
            if (element == null) {
                // The message gives the position of the first null in iteration order, for example
                // items[2].
                throw new NullPointerException(String.format("%s[%d] must not be null", name, index));
            }
            index++;
        }
        return collection;
    }

    public static <T> T checkArrayElementsContainsValue(T value, T[] array, String name) {
        checkNotNull(array, name + " must not be null");
        for (T element : array) {
            // Matching uses equals and skips null elements, so a null value matches nothing and
            // throws.
            if (element != null && element.equals(value)) {
                return value;
            }
        }
        throw new IllegalArgumentException(name + " is not one of the supported values: " + value);
    }
}
