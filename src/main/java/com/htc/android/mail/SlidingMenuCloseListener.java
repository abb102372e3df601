/*
 * Implements SlidingMenu.e so that its callback a() rebuilds the activity's drop list through
 * setupDropList.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.SlidingMenu;

class SlidingMenuCloseListener implements SlidingMenu.e {

final MultipleActivitiesMain activity;

    SlidingMenuCloseListener(MultipleActivitiesMain multipleactivitiesmain) {
        super();
        activity = multipleactivitiesmain;
    }

    @Override
    public void a() {
        activity.setupDropList();
    }

}
