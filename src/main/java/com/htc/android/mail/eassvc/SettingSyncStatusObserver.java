/*
 * Turns every sync-status change into an explicit "SettingSyncStatusChanged" intent sent to
 * EASAppSvc.
 */
package com.htc.android.mail.eassvc;

import android.content.Intent;
import android.content.SyncStatusObserver;

import com.htc.android.mail.eassvc.util.EasLog;

final class SettingSyncStatusObserver implements SyncStatusObserver {

    @Override
    public void onStatusChanged(int which) {
        EasLog.info("EASAppSvc", "onStatusChanged: " + which);
        Intent i = new Intent("com.htc.android.mail.eas.SettingSyncStatusChanged");
        i.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");
        // While the service's static context is null, the change is dropped rather than queued.
        if (EASAppSvc.appContext != null) {
            EASAppSvc.appContext.startService(i);
        }
    }

}
