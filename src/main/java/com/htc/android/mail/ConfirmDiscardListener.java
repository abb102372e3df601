/*
 * Dialog click handler that calls notifyLeaveBlurEditor on the compose activity with both flags
 * false, whatever button was pressed.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ConfirmDiscardListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    ConfirmDiscardListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.notifyLeaveBlurEditor(false, false);
    }

}
