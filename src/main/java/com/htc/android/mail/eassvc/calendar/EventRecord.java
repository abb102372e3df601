package com.htc.android.mail.eassvc.calendar;

/**
 * A calendar record of the older sync items (account.SyncItem).
 */
public class EventRecord {
    /** An attendee or attachment entry by name and address. */
    public static class Attendee {
        /**
         * Both fields start null until set.
         */
        public String name;
        public String email;
    }
}
