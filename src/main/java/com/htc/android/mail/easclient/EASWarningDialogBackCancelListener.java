/*
 * Finishes the owning EASWarningDialog whenever its dialog is cancelled, for example by the back
 * key, so a cancel closes the whole screen.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class EASWarningDialogBackCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final EASWarningDialog warningDialog;

    EASWarningDialogBackCancelListener(EASWarningDialog easwarningdialog)
    {
        warningDialog = easwarningdialog;
    }

    public void onCancel(DialogInterface dialoginterface)
    {
        warningDialog.finish();
    }
}
