/*
 * Treats cancelling the save alert, for example with Back, like pressing No: it calls the
 * service's onDecline and then dismisses.
 */
package com.htc.android.mail.compose;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;

/* package */class SaveAlertCancelListener implements DialogInterface.OnCancelListener {
    final ComposeSaveAlertWindowService service;

    SaveAlertCancelListener(ComposeSaveAlertWindowService svc) {
        service = svc;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        if (ComposeSaveAlertWindowService.debugEnabled)
            Logger.info("ComposeSaveAlertWindowService", "onCancel>");
        if (service.callback != null) {
            service.callback.onDecline();
        }
        // Dismissal comes after the callback, so the callback runs while the alert is still
        // showing.
        service.dismissAlert();
    }

}
