/*
 * The No button handler for the save alert: it calls onDecline on the service's callback, if one
 * is set, then dismisses the alert.
 */
package com.htc.android.mail.compose;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;

class SaveAlertNoListener implements DialogInterface.OnClickListener {
    final ComposeSaveAlertWindowService service;

    SaveAlertNoListener(ComposeSaveAlertWindowService svc) {
        service = svc;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (ComposeSaveAlertWindowService.debugEnabled)
            Logger.debug("ComposeSaveAlertWindowService", "onClick> no!");
        if (service.callback != null) {
            service.callback.onDecline();
        }
        // Runs even when no callback is set, so the alert always closes.
        service.dismissAlert();
    }

}
