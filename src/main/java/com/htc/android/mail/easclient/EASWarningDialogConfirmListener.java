/*
 * Finishes the owning EASWarningDialog when a button wired to this listener is clicked; the button
 * index is ignored, so any such button closes it.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class EASWarningDialogConfirmListener
    implements android.content.DialogInterface.OnClickListener
{
    final EASWarningDialog warningDialog;

    EASWarningDialogConfirmListener(EASWarningDialog easwarningdialog)
    {
        warningDialog = easwarningdialog;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        warningDialog.finish();
    }
}
