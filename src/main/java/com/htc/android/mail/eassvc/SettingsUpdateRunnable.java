/*
 * Applies the light idle mode handling to the current active accounts, with false as the flag.
 */
package com.htc.android.mail.eassvc;

import com.htc.android.mail.eassvc.core.ScheduleManager;

class SettingsUpdateRunnable implements Runnable {
    final EASAppSvc service;
    SettingsUpdateRunnable(EASAppSvc service) {
        this.service = service;
    }
    @Override
    public void run() {
        // Does nothing while the static account list is null.
        if (EASAppSvc.accountList != null) {
            ScheduleManager.handleLightIdleMode(EASAppSvc.appContext, EASAppSvc.accountList.getActiveAccounts(), false);
        }
    }
}
