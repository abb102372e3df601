/*
 * Implements a cancel callback, not a dismiss one, and finishes the owning EASWarningDialog
 * whenever its dialog is cancelled.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class EASWarningDialogDismissListener
    implements android.content.DialogInterface.OnCancelListener
{
    final EASWarningDialog warningDialog;

    EASWarningDialogDismissListener(EASWarningDialog easwarningdialog)
    {
        warningDialog = easwarningdialog;
    }

    public void onCancel(DialogInterface dialoginterface)
    {
        warningDialog.finish();
    }
}
