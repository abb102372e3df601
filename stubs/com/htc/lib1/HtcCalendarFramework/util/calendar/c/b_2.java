// Stand-in for the device maker's vCalendar event loader under its shrunk name
// (com.htc.lib1.HtcCalendarFramework.util.calendar.c.b_2): a loaded VCalEventLoader, a() its title, b() its vCalendar.
package com.htc.lib1.HtcCalendarFramework.util.calendar.c;

import com.htc.lib1.HtcCalendarFramework.util.calendar.vcal.VCalEventLoader;

public class b_2 {

    private final VCalEventLoader loader;

    public b_2(VCalEventLoader loader) {
        this.loader = loader;
    }

    public String a() {
        return loader.getTitle();
    }

    public String b() {
        return loader.getVCal();
    }
}
