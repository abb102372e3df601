/*
 * Refreshes the owning activity's unread count only when a layout pass finds a new drop-down
 * container width. It reuses the activity's pendingState field to remember the last width.
 */
package com.htc.android.mail;

import android.view.ViewTreeObserver;

class ActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

final MultipleActivitiesMain activity;

    ActivityLayoutListener(MultipleActivitiesMain multipleactivitiesmain) {
        super();
        activity = multipleactivitiesmain;
    }

    @Override
    public void onGlobalLayout() {
        int i = activity.actionBar.dropDownContainer.getWidth();
        if (activity.pendingState != i) {
            activity.refreshUnreadNumber();
            activity.pendingState = i;
        }
    }

}
