/*
 * The OK button handler for the save alert: it calls onConfirm on the service's callback, if one
 * is set, then dismisses the alert.
 */
package com.htc.android.mail.compose;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;

class SaveAlertOkListener implements DialogInterface.OnClickListener {
    final ComposeSaveAlertWindowService service;

    SaveAlertOkListener(ComposeSaveAlertWindowService svc) {
        service = svc;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (ComposeSaveAlertWindowService.debugEnabled)
            Logger.debug("ComposeSaveAlertWindowService", "onClick> ok!" + service.callback);
        if (service.callback != null) {
            service.callback.onConfirm();
        }
        // Dismissal follows onConfirm, so the alert always closes, with or without a callback.
        service.dismissAlert();
    }

}
