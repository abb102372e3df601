package com.htc.android.mail.eassvc.account.schedule;

import android.content.Context;

import com.htc.android.mail.eassvc.account.ContactSyncTags;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Peak days being edited: bit (d - 1) for java.util.Calendar day d; -1 means not set yet.
 */
public class WeekDays {
    private int value;

    /** Monday to Friday. */
    public WeekDays() {
        // 0x3E sets bits 1 to 5, which are Calendar.MONDAY (2) to Calendar.FRIDAY (6) under the
        // bit (d - 1) rule.
        this(0x3E);
    }

    public WeekDays(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void set(WeekDays other) {
        value = other.value;
    }

    /** The days as short weekday names ("Mon, Tue"). */
    public String toDisplayString(Context context) {
        // getShortWeekdays is indexed by the Calendar day constants and leaves index 0 unused, so
        // names[d] needs no offset.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        ContactSyncTags.WeekDays days = new ContactSyncTags.WeekDays(value);
        StringBuilder sb = new StringBuilder();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            if (days.isDayEnabled(d)) {
                // The separator goes only between names, so a single day gives "Mon" and no day
                // gives "".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[d]);
            }
        }
        return sb.toString();
    }
}
