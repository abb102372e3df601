/*
 * Finishes the owning EASWarningDialog on a button click, ignoring which button index was passed,
 * so any button using it closes the screen.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class EASWarningDialogOkListener
    implements android.content.DialogInterface.OnClickListener
{
    final EASWarningDialog warningDialog;

    EASWarningDialogOkListener(EASWarningDialog easwarningdialog)
    {
        warningDialog = easwarningdialog;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        warningDialog.finish();
    }
}
