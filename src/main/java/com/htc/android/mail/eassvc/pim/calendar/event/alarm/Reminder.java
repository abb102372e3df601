package com.htc.android.mail.eassvc.pim.calendar.event.alarm;

/**
 * A reminder of a calendar event: when (minutes before, or a time) and how (method).
 */
public class Reminder {
    public final long time;
    public final int method;

    public Reminder(long time, int method) {
        this.time = time;
        this.method = method;
    }

    @Override
    public String toString() {
        return "time=" + time + ", method=" + method;
    }
}
