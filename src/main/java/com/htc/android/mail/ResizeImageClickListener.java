/*
 * On click, calls the compose activity's updateResizeView with false, logging the press first when
 * debug logging is on.
 */
package com.htc.android.mail;

import android.view.View;

class ResizeImageClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    ResizeImageClickListener(ComposeActivity composeactivity) {
        activity = composeactivity;
    }

    public void onClick(View view) {
        if (DebugFlags.debugLog) {
            Logger.debug("ComposeActivity", "press ResizeImageBackUpOnClick>");
        }
        activity.updateResizeView(false);
    }
}
