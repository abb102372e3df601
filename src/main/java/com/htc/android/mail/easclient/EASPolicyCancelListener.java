/*
 * Handles cancelling the policy dialog. In dialogState 0 the cancel switches to policy dialog 1
 * instead of closing, and in any other state it calls finish on the dialog owner.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class EASPolicyCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final EASPolicyNotSufficientDialog policyDialog;

    EASPolicyCancelListener(EASPolicyNotSufficientDialog easpolicynotsufficientdialog)
    {
        policyDialog = easpolicynotsufficientdialog;
    }

    public void onCancel(DialogInterface dialoginterface)
    {
        if(policyDialog.dialogState == 0)
            policyDialog.showPolicyDialog(1);
        else
            policyDialog.finish();
    }
}
