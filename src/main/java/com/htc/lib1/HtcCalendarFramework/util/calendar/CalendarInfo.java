/*
 * Holds one calendar's account name, title and flags, set only by package code. Only the title is
 * readable by callers.
 */
package com.htc.lib1.HtcCalendarFramework.util.calendar;

public class CalendarInfo {
    private String accountName = null;
    private String title = null;
    private int flags = 0;

    /*package*/ CalendarInfo(String account, String title2, int flags2) {
        this.accountName = account;
        this.title = title2;
        this.flags = flags2;
    }

    public String getTitle() {
        return title;
    }

}
