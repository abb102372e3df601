/*
 * Calendar sync service that differs from its parent only in its log tag.
 */
package com.htc.android.mail.eassvc.adapter;

public class WindowsLiveCalendarSyncAdapterService extends CalendarSyncAdapterService {
    public WindowsLiveCalendarSyncAdapterService() {
        super("htc_WindowsLiveCalendarSyncAdapterService");
    }
}
