/*
 * Click handler for the drawer menu button: it logs the press when debug logging is on and passes
 * opening or closing the drawer to the main activity's toggleDrawer.
 */
package com.htc.android.mail;

import android.view.View;

class DrawerMenuClickListener implements View.OnClickListener {
	    final MultipleActivitiesMain outer;

    DrawerMenuClickListener(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog)
            Logger.debug(MultipleActivitiesMain.TAG, "press drawer menu>");
        outer.toggleDrawer();
    }
}
