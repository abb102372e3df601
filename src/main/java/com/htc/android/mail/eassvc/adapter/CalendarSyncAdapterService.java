/*
 * Calendar sync adapter service: it tags cancellations with source type 2, prepares calendar
 * support through EasSvcHelper on creation, and passes each sync to the service's calendar sync.
 */
package com.htc.android.mail.eassvc.adapter;

import android.os.Bundle;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasSvcHelper;

public class CalendarSyncAdapterService extends BaseSyncAdapterService {
    public CalendarSyncAdapterService() {
        super("htc_CalendarSyncAdapterService");
        this.syncSourceType = (byte) 2;
    }

    /**
     * Lets subclasses supply their own log tag while keeping the calendar source type.
     */
    public CalendarSyncAdapterService(String tag) {
        super(tag);
        this.syncSourceType = (byte) 2;
    }

    public void onCreate() {
        super.onCreate();
        // Runs after the base onCreate, so appContext is already set and the service binding has
        // been requested.
        EasSvcHelper.initCalendar(getApplicationContext(), EasSvcHelper.CALENDAR_SYNC);
    }

    @Override
    public boolean doSync(long accountId, Bundle extras, EasPimService service) throws RemoteException {
        // Calendar sync delegates to syncCalendarWith for the account; its boolean decides whether
        // BaseSyncAdapterService marks tooManyRetries.
        return service.syncCalendarWith(accountId, extras);
    }
}
