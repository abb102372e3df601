package com.htc.android.mail.util;

import android.util.LongSparseArray;

/**
 * Map from long keys (account, mailbox, message or tag ids) to values, kept sorted by key, so
 * keyAt(i)/valueAt(i) walk it in key order.
 */
public class ListResult<E> extends LongSparseArray<E> {

    public ListResult() {
        super();
    }

    /**
     * Only reserves room; size() still starts at 0.
     */
    public ListResult(int initialCapacity) {
        super(initialCapacity);
    }
}
