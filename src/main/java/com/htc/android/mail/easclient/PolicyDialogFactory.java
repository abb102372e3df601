/*
 * Dialog hook for the policy confirmation activity that builds its dialogs by id. Id 1021 gets an
 * instance of the library class below, given the wait_progressing text and made non-cancelable.
 * Every other id goes to DialogUtil.createHtcAlertDialog with its Bundle. customizeDialog leaves
 * every dialog unchanged.
 */
package com.htc.android.mail.easclient;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;

class PolicyDialogFactory
    implements com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook
{

    final EASPolicyConfirmDialog dialog;

    @Override
    public void customizeDialog(int i, Dialog dialog1, Bundle bundle)
    {
    }

    @Override
    public Dialog createDialog(int i, Bundle bundle1)
    {
        if (EASPolicyConfirmDialog.DEBUG)
            EasLog.info("EASPolicyConfirmDialog", dialog.account, "onCreateDialog: " + i);
        com.htc.lib1.popup.widget.ac alertDialog;
        switch (i)
        {
        // 1021 is the id ShowWaitDialogRunnable requests. setCancelable(false) means the user
        // cannot cancel this dialog, so it stays up until code dismisses it.
        case 1021:
            com.htc.lib1.cc.app.j progressDialog = new com.htc.lib1.cc.app.j(dialog.context);
            alertDialog = progressDialog;
            progressDialog.a(dialog.context.getText(R.string.wait_progressing));
            progressDialog.b(true);
            progressDialog.setCancelable(false);
            break;

        default:
            alertDialog = DialogUtil.createHtcAlertDialog(dialog, i, bundle1);
            break;
        }
        return alertDialog;
    }

    PolicyDialogFactory(EASPolicyConfirmDialog easpolicyconfirmdialog)
    {
        dialog = easpolicyconfirmdialog;
    }
}
