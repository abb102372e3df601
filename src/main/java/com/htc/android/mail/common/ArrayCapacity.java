package com.htc.android.mail.common;

/**
 * Array helpers: sizes for growing arrays, and a linear search.
 */
public class ArrayCapacity {

    /**
     * Capacity to allocate for at least need elements: the next power of two, at least 4, so an
     * array grown one element at a time is copied only log(n) times.
     */
    public static int idealCapacity(int need) {
        if (need <= 4) {
            return 4;
        }
        // Next power of two at or above need: need 5 gives 4 << 1 = 8, while need 8 stays 8.
        int capacity = Integer.highestOneBit(need - 1) << 1;
        // Above 2^30 the shift overflows to a negative value, so the largest int is used instead.
        return capacity > 0 ? capacity : Integer.MAX_VALUE;
    }

    /**
     * Whether the array holds an element equal to value; a null array holds nothing.
     */
    public static <T> boolean contains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (element == null ? value == null : element.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
