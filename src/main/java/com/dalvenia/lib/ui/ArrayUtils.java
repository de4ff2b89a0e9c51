package com.dalvenia.lib.ui;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Returns a new array with the elements of a followed by those of b. When either array is
     * null the other one is returned as it is.
     */
    public static <T> T[] concatenate(T[] a, T[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
