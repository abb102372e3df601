package com.htc.android.mail.eassvc.pim.calendar.event.alarm;

/**
 * A reminder of a calendar event: when (minutes before, or a time) and how (method).
 */
public class Reminder {
    public final long minutes;
    public final int method;

    /**
     * time is kept in minutes unchanged; the caller decides whether it is an offset or a time.
     */
    public Reminder(long time, int method) {
        this.minutes = time;
        this.method = method;
    }

    @Override
    public String toString() {
        return "minutes=" + minutes + ", method=" + method;
    }
}
