package com.htc.android.mail.eassvc.pim.vcalendar;

/**
 * Parts of a calendar event as the calendar provider stores them.
 */
public class CalendarStruct {
    public static class EventStruct {
        /** A reminder row: minutes before the event and the alert method. */
        public static class reminderInfo {
            public long minutes;
            public int method;

            /**
             * Same pair as Reminder, but here the fields stay mutable.
             */
            public reminderInfo(long minutes, int method) {
                this.minutes = minutes;
                this.method = method;
            }
        }
    }
}
