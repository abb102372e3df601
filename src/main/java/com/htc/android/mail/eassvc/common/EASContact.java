package com.htc.android.mail.eassvc.common;

/**
 * A contact of the older contacts sync path (SyncTrackManager): its ids on both sides.
 */
public class EASContact {
    /**
     * Starts at 0. The two id strings start null.
     */
    public int id;
    public String ClientId;
    public String ServerID;

    /** A contact field the phone's contact store has no column for, kept by name. */
    public static class UnsupportedItem {
        public String name;
        public String value;
    }
}
