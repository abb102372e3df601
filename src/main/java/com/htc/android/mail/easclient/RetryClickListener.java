package com.htc.android.mail.easclient;

import android.content.DialogInterface;

/**
 * Starts action 2 on the insufficient-policy screen.
 */
class RetryClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final EASPolicyNotSufficientDialog dialog;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.handleAction(2);
    }

    RetryClickListener(EASPolicyNotSufficientDialog easpolicynotsufficientdialog)
    {
        dialog = easpolicynotsufficientdialog;
    }
}
