package com.htc.android.mail.util;

import java.util.HashMap;

/**
 * Row id to cursor position, for cursors that hide rows by id.
 */
public class IdPositionMap {
    private final HashMap<Long, Long> positions;

    public IdPositionMap(int capacity) {
        // HashMap rejects a negative capacity; a minimum of 1 also covers 0.
        positions = new HashMap<Long, Long>(Math.max(capacity, 1));
    }

    public long get(long id, long valueIfMissing) {
        Long position = positions.get(id);
        // valueIfMissing, such as -1, lets callers tell apart an id that has no position.
        return position != null ? position : valueIfMissing;
    }

    public void put(long id, long position) {
        positions.put(id, position);
    }
}
