/*
 * Collects timestamps as the keys of a SortedLongBooleanMap, always stored with the value true.
 * Every method is synchronized on the instance, so threads can add, remove and format
 * concurrently.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.MailUtils;

public class TimestampSet {
    private SortedLongBooleanMap timestamps = new SortedLongBooleanMap();

    public synchronized void addTimestamp(long timestamp) {
        this.timestamps.put(timestamp, true);
    }

    public synchronized void removeTimestamp(long timestamp) {
        this.timestamps.remove(timestamp);
    }

    public synchronized int size() {
        return this.timestamps.size();
    }

    public synchronized String formatTimestamps() {
        String timestampsString;
        int size = this.timestamps.size();
        // An empty set gives the empty string. Otherwise the keys are copied out by index, in the
        // map's order, and handed to MailUtils.formatLongs.
        if (size == 0) {
            timestampsString = "";
        } else {
            long[] ts = new long[size];
            for (int i = 0; i < size; i++) {
                ts[i] = this.timestamps.keyAt(i);
            }
            timestampsString = MailUtils.formatLongs(ts);
        }
        return timestampsString;
    }

    public synchronized void clear() {
        this.timestamps.clear();
    }
}
