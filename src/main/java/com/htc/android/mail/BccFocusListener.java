/*
 * Focus handler for a recipient field: when the field gains focus while the activity is neither
 * finishing nor cancelled, it stores the view as anchorView2 and calls discardDraft.
 */
package com.htc.android.mail;

import android.view.View;

class BccFocusListener implements View.OnFocusChangeListener {
    final ComposeActivity activity;

    BccFocusListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Ignored while finishing or cancelled; otherwise focus scrolls the Bcc field into view.
        if (!activity.isFinishing() && !activity.cancelled) {
            // Focus loss does nothing.
            if (hasFocus) {
                if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "bccFocusEventSapphire>" + hasFocus);
                activity.anchorView2 = v;
                activity.discardDraft();
            }
        }
    }

}
