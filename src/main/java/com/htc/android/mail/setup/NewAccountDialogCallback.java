/*
 * Dialog hook for the new-account setup screen: createDialog builds each requested dialog through
 * EcAccountUtil.createCheckDialog on the owner's activity, and customizeDialog only logs the id
 * when debug logging is on.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class NewAccountDialogCallback implements DialogUtil.AppDialogFragment.DialogHook {
    final AccountSetupScreen owner;

    NewAccountDialogCallback(AccountSetupScreen owner) {
        this.owner = owner;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        return EcAccountUtil.createCheckDialog(owner.activity, id);
    }

    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle args) {
        if (DebugFlags.debugLog) {
            Logger.debug("EcNewAccountSetupUI", "onPrepareDialog>" + id);
        }
    }
}
