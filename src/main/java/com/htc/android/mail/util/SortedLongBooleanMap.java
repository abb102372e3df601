package com.htc.android.mail.util;

import com.htc.android.mail.common.ArrayCapacity;

/**
 * A map from `long` keys to `boolean` values, kept as two parallel arrays sorted ascending by key.
 * The first `size` slots are live. `put`, `get`, `remove` and `indexOfKey` all locate keys through
 * `binarySearch`, so every mutation must keep the keys sorted.
 */
public class SortedLongBooleanMap {
    private long[] keys;
    private boolean[] values;
    private int size;

    public SortedLongBooleanMap() {
        this(10);
    }

    public SortedLongBooleanMap(int initialCapacity) {
        int ic = ArrayCapacity.idealCapacity(initialCapacity);
        keys = new long[ic];
        values = new boolean[ic];
        size = 0;
    }

    /**
     * Returns the stored value rather than presence: a key mapped to false reads the same as a
     * missing key.
     */
    public boolean contains(long key) {
        return get(key, false);
    }

    public boolean get(long key, boolean valueIfKeyNotFound) {
        int index = binarySearch(keys, 0, size, key);
        if (index >= 0)
            return values[index];
        else
            return valueIfKeyNotFound;
    }

    public void remove(long key) {
        int index = binarySearch(keys, 0, size, key);
        if (index >= 0) {
            // Shifts the tail left by one; the vacated last slot keeps a stale copy beyond `size`.
            System.arraycopy(keys, index + 1, keys, index, size - (index + 1));
            System.arraycopy(values, index + 1, values, index, size - (index + 1));
            size--;
        }
    }

    public void put(long key, boolean value) {
        int index = binarySearch(keys, 0, size, key);
        if (index >= 0)
            values[index] = value;
        else {
            // Decodes the insertion point that `binarySearch` encodes as its bitwise complement.
            index = ~index;
            if (size >= keys.length) {
                // Grows only when full, copying every existing slot before the shift below.
                int ic = ArrayCapacity.idealCapacity(size + 1);
                long[] nkeys = new long[ic];
                boolean[] nvalues = new boolean[ic];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            if (size - index != 0) {
                System.arraycopy(keys, index, keys, index + 1, size - index);
                System.arraycopy(values, index, values, index + 1, size - index);
            }
            keys[index] = key;
            values[index] = value;
            size++;
        }
    }

    public int size() {
        return size;
    }

    /**
     * Meaningful only for indices below `size()`; slots past it may hold stale keys.
     */
    public long keyAt(int index) {
        return keys[index];
    }

    public int indexOfKey(long key) {
        return binarySearch(keys, 0, size, key);
    }

    public void clear() {
        // Only resets the count; old entries stay in the arrays and are overwritten by later puts.
        size = 0;
    }

    private static int binarySearch(long[] a, int start, int len, long key) {
        // Keeps `a[l] < key <= a[r]`, with `l` and `r` starting just outside the range. For keys
        // [3,7,9] and key 8: m=1 gives 7<8, so l=1; m=2 gives 9, so r=2. At 9≠8 it returns ~2 =
        // -3.
        int l = (start - 1), r = (start + len);
        while ((r - l) > 1) {
            int m = (r + l) / 2;
            if (a[m] < key)
                l = m;
            else
                r = m;
        }

        // Every key was smaller, so the insertion point is the end of the range.
        if (r == (start + len))
            r = ~(start + len);
        else if (a[r] != key)
            r = ~r;
        return r;
    }
}
