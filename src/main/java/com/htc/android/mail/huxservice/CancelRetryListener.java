/*
 * On dialog cancel, finishes the owning activity only when it has no form views or the form is
 * still at step 0; at later steps the dialog just closes.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

class CancelRetryListener implements DialogInterface.OnCancelListener {
    final HuxSetAccountBase owner;
    CancelRetryListener(HuxSetAccountBase owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.formViews == null || owner.formViews.step==0)
            owner.finishActivity();
    }
}
