/*
 * Mail sync service differing from its parent only in its log tag.
 */
package com.htc.android.mail.eassvc.adapter;

public class WindowsLiveMailSyncAdapterService extends MailSyncAdapterService {
    public WindowsLiveMailSyncAdapterService() {
        super("htc_WindowsLiveMailSyncAdapterService");
    }
}
