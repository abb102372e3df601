/*
 * Turns the selected row of the priority dialog into the activity's importance value, updates the
 * priority display, marks the draft changed and closes the dialog.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class PriorityDialogListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    PriorityDialogListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rows map in reverse order: which 0 gives importance 2, which 1 gives 1, and which 2
        // gives 0.
        activity.importance = 2 - which;
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity",
                "priority listener: " + which + "," + activity.importance);
        activity.updatePriority();
        activity.markChanged();
        dialog.dismiss();
    }

}
