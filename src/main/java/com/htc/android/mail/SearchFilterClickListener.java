/*
 * Handles a click on the search filter. In search mode it shows dialog fragment 1006 with no
 * arguments and the activity's permissionCallback; otherwise the click does nothing beyond the
 * debug log.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.util.DialogUtil;

class SearchFilterClickListener implements android.view.View.OnClickListener {

final MultipleActivitiesMain activity;

    SearchFilterClickListener(MultipleActivitiesMain multipleactivitiesmain) {
        super();
        activity = multipleactivitiesmain;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog) {
            Logger.log(MultipleActivitiesMain.TAG, "press search filter>");
        }
        if (activity.searchMode) {
            DialogUtil.showDialogFragment(activity.getFragmentManager(), 1006, null, activity.permissionCallback);
        }
    }

}
