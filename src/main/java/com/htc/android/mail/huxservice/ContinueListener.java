/*
 * Positive-button handler that finishes the owning activity when there are no form views or the
 * form is at step 0, matching the cancel path.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

class ContinueListener implements DialogInterface.OnClickListener {
    final HuxSetAccountBase owner;
    ContinueListener(HuxSetAccountBase owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.formViews == null || owner.formViews.step==0)
            owner.finishActivity();
    }
}
