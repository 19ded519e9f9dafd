/*
 * Joins two arrays into a new one of the first array's type; for example, [a, b] and [c] give [a,
 * b, c].
 */
package com.quabelix.util;

import java.util.Arrays;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> T[] addToArray(T[] array, T[] more) {
        T[] result = Arrays.copyOf(array, array.length + more.length);
        System.arraycopy(more, 0, result, array.length, more.length);
        return result;
    }
}
