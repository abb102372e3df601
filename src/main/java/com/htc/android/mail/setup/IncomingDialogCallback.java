/*
 * Dialog hook for the incoming editor: createDialog builds each requested dialog through
 * EcAccountUtil.createCheckDialog on the editor's activity, and customizeDialog only logs the
 * dialog id when debug logging is on.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class IncomingDialogCallback implements DialogUtil.AppDialogFragment.DialogHook {
    final IncomingAccountEditor editor;

    IncomingDialogCallback(IncomingAccountEditor editor) {
        this.editor = editor;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        return EcAccountUtil.createCheckDialog(editor.activity, id);
    }

    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle args) {
        if (DebugFlags.debugLog) {
            Logger.debug("EcEditAccountIncomingUI", "onPrepareDialog>" + id);
        }
    }
}
