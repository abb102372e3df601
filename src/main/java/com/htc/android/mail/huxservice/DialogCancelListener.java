/*
 * Cancelling posts result 19 to the owner's handler, the same code used when restore is declined
 * or no Exchange info is found.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final HuxSetAccountBase owner;
    DialogCancelListener(HuxSetAccountBase owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        owner.handler.postResult(19, null);
    }
}
