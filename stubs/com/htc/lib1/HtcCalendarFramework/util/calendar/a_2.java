// Stand-in for the device maker's calendar entry under its shrunk name (com.htc.lib1.HtcCalendarFramework.util.calendar.a_2):
// a CalendarInfo.
package com.htc.lib1.HtcCalendarFramework.util.calendar;

public class a_2 extends CalendarInfo {

    a_2(String accountName, String title, int flags) {
        super(accountName, title, flags);
    }
}
