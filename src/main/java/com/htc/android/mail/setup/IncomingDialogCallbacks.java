/*
 * Dialog hook for the incoming-server screen: createDialog hands the dialog id and the owner's
 * activity to EcAccountUtil.createCheckDialog and returns what it builds, while customizeDialog
 * changes nothing and only logs the id when MailSettings.debugLog is on.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.DialogUtil;

class IncomingDialogCallbacks implements DialogUtil.AppDialogFragment.DialogHook {
    IncomingDialogCallbacks(EcNewAccountIncomingScreen screen) {
        owner = screen;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        return EcAccountUtil.createCheckDialog(owner.activity, id);
    }

    @Override
    public void customizeDialog(int id, Dialog dlg, Bundle args) {
        if (MailSettings.debugLog) {
            Logger.debug("EcNewAccountScreen2UI", "onPrepareDialog>" + id);
        }
    }

    final EcNewAccountIncomingScreen owner;
}
