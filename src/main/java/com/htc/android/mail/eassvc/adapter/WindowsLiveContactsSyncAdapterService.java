/*
 * Contacts sync service that only passes its own log tag to its parent.
 */
package com.htc.android.mail.eassvc.adapter;

public class WindowsLiveContactsSyncAdapterService extends ContactsSyncAdapterService {
    public WindowsLiveContactsSyncAdapterService() {
        super("htc_WindowsLiveContactsSyncAdapterService");
    }
}
