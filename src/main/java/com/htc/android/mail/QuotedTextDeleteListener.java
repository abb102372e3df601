/*
 * Click handler that refreshes the smart-command state before hiding the quoted text, then sets
 * isAutoFocus and marks the draft as changed.
 */
package com.htc.android.mail;

import android.view.View;

class QuotedTextDeleteListener implements View.OnClickListener {
    final ComposeActivity activity;

    QuotedTextDeleteListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "QuotedTextDeleteListener:");
        activity.attachmentHolder.adjustSmartCommand();
        activity.setQuotedVisibility(false);
        activity.isAutoFocus = true;
        activity.markChanged();
    }

}
