/*
 * Records the view that most recently gained focus in the compose screen as anchorView2, ignoring
 * focus changes once the activity is finishing or cancelled.
 */
package com.htc.android.mail;

import android.view.View;

class ComposeFocusListener implements View.OnFocusChangeListener {
    final ComposeActivity activity;

    ComposeFocusListener(ComposeActivity composeactivity) {
        activity = composeactivity;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (!activity.isFinishing() && !activity.cancelled && hasFocus)
            activity.anchorView2 = view;
    }
}
