package com.htc.android.mail.eassvc.data;

/**
 * Parts of a calendar item.
 */
public class EventData {
    /** An attendee: name, address, EAS status and type. */
    public static class Attendee {
        public String name;
        public String email;
        /**
         * status and type are kept as raw integers; nothing here checks their range.
         */
        public int status;
        public int type;
    }
}
