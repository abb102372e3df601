/*
 * Button listener that ends the not-sufficient-policy activity with finish. The button index is
 * ignored, so it behaves the same on any button.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class FinishClickListener2
    implements android.content.DialogInterface.OnClickListener
{

    final EASPolicyNotSufficientDialog dialog;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialog.finish();
    }

    FinishClickListener2(EASPolicyNotSufficientDialog easpolicynotsufficientdialog)
    {
        dialog = easpolicynotsufficientdialog;
    }
}
