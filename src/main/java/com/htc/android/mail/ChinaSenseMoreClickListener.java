/*
 * Toggles the popup more-menu from its anchor button, building it with setupMoreMenu on the first
 * click and reusing that instance afterwards.
 */
package com.htc.android.mail;

import android.view.View;

class ChinaSenseMoreClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    ChinaSenseMoreClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (DebugFlags.verboseCharsetLog) Logger.debug("ComposeActivity", "mChineSenseMoreListener click>");
        if (activity.chinaSenseMenu == null)
            activity.chinaSenseMenu = activity.setupMoreMenu(v);
        // A click while the menu is showing closes it instead of reopening it.
        if (activity.chinaSenseMenu.isShowing()) {
            activity.chinaSenseMenu.dismiss();

        } else {
            activity.chinaSenseMenu.show(v);
        }
    }

}
