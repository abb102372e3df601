/*
 * Focus handler that, when its field gains focus while the activity is neither finishing nor
 * cancelled, stores the view as anchorView2 and calls postFirstAction.
 */
package com.htc.android.mail;

import android.view.View;

class ToFieldFocusListener implements View.OnFocusChangeListener {
    final ComposeActivity activity;

    ToFieldFocusListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!activity.isFinishing() && !activity.cancelled) {
            // Focus loss is ignored.
            if (hasFocus) {
                if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ccFocusEventSapphire>" + hasFocus);
                activity.anchorView2 = v;
                activity.postFirstAction();
            }
        }
    }

}
