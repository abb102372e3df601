/*
 * Records a dialog's dismissal by setting the dismissed field on the DialogState it was
 * constructed with.
 */
package com.htc.android.mail.util;

import android.content.DialogInterface;

class DismissFlagListener implements DialogInterface.OnDismissListener {

    final DialogState owner;

    DismissFlagListener(DialogState owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.owner.dismissed = true;
    }
}
