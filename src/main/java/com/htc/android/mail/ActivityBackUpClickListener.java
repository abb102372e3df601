/*
 * Handles a click by logging it when debug logging is on, then calling onBackUp(false) on the
 * RequestController instance obtained for the owning activity's application context.
 */
package com.htc.android.mail;

import android.view.View;

class ActivityBackUpClickListener implements android.view.View.OnClickListener {

final MultipleActivitiesMain activity;

    ActivityBackUpClickListener(MultipleActivitiesMain multipleactivitiesmain) {
        super();
        activity = multipleactivitiesmain;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog) {
            Logger.log(MultipleActivitiesMain.TAG, "press BackUp");
        }
        RequestController.getInstance(activity.appContext).onBackUp(false);
    }

}
