/*
 * Tasks sync service differing from its parent only in its log tag.
 */
package com.htc.android.mail.eassvc.adapter;

public class WindowsLiveTasksSyncAdapterService extends TasksSyncAdapterService {
    public WindowsLiveTasksSyncAdapterService() {
        super("htc_WindowsLiveTasksSyncAdapterService");
    }
}
