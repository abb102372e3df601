/*
 * Handles a dialog button click by telling the owning compose activity to delete its draft,
 * whatever button was pressed.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ActionDialogClickListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    ActionDialogClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteDraft();
    }

}
