/*
 * Dialog hook for the save screen, where the owner itself is the activity: createDialog returns
 * EcAccountUtil.createCheckDialog for the owner and the id, and customizeDialog only logs the id
 * when MailSettings.debugLog is on.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.DialogUtil;

class SaveSettingsDialogCallbacks implements DialogUtil.AppDialogFragment.DialogHook {
    SaveSettingsDialogCallbacks(EcNewAccountSaveSettings account) {
        owner = account;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        return EcAccountUtil.createCheckDialog(owner, id);
    }

    @Override
    public void customizeDialog(int id, Dialog dlg, Bundle args) {
        if (MailSettings.debugLog) {
            Logger.debug("EcNewAccountSaveSettings", "onPrepareDialog>" + id);
        }
    }

    final EcNewAccountSaveSettings owner;
}
