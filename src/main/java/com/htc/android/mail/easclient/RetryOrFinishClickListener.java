package com.htc.android.mail.easclient;

import android.content.DialogInterface;

/**
 * Only the first attempt (retryCount 0) goes on to action 1; after that, a click closes the
 * screen.
 */
class RetryOrFinishClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final EASPolicyNotSufficientDialog dialog;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        if (dialog.retryCount == 0)
            dialog.handleAction(1);
        else
            dialog.finish();
    }

    RetryOrFinishClickListener(EASPolicyNotSufficientDialog easpolicynotsufficientdialog)
    {
        dialog = easpolicynotsufficientdialog;
    }
}
