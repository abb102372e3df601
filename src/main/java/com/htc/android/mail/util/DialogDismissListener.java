/*
 * Forwards each dialog dismissal to a MailDialogManager so it stops tracking that dialog; with a
 * null manager the dismissal is ignored.
 */
package com.htc.android.mail.util;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    private MailDialogManager delegate;
    
    public DialogDismissListener(MailDialogManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.delegate != null) delegate.untrackDialog(dialog);
    }

}
