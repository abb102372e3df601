/*
 * Cancel listener that calls finish on the not-sufficient-policy activity, so cancelling its
 * dialog also ends that activity.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class FinishCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final EASPolicyNotSufficientDialog dialog;

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        dialog.finish();
    }

    FinishCancelListener(EASPolicyNotSufficientDialog easpolicynotsufficientdialog)
    {
        dialog = easpolicynotsufficientdialog;
    }
}
