/*
 * Dialog hook for the outgoing-server screen: createDialog passes the dialog id and the owner's
 * activity to EcAccountUtil.createCheckDialog and returns its dialog, while customizeDialog only
 * logs the id when MailSettings.debugLog is on.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.DialogUtil;

class OutgoingDialogCallbacks implements DialogUtil.AppDialogFragment.DialogHook {
    OutgoingDialogCallbacks(OutgoingSettingsScreen screen) {
        owner = screen;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
       return EcAccountUtil.createCheckDialog(owner.activity, id);
    }

    @Override
    public void customizeDialog(int id, Dialog dlg, Bundle args) {
        if (MailSettings.debugLog) {
            Logger.debug("EcNewAccountOutgoingUI", "onPrepareDialog>" + id);
        }
    }

    final OutgoingSettingsScreen owner;
}
