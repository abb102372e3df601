/*
 * Idle-queue callback that opens the search field's suggestion drop-down once the main looper has
 * nothing else to do, provided search mode is on and history is not empty.
 */
package com.htc.android.mail;

import android.os.MessageQueue;

class IdleDropDownHandler implements MessageQueue.IdleHandler {
	    final MultipleActivitiesMain outer;

    IdleDropDownHandler(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public boolean queueIdle() {
        if (outer.searchMode && outer.searchHistory.size() > 0) {
            outer.actionBar.searchTextView.showDropDown();
        }
        // Returning false removes this handler after one run, so it must be added again to show
        // the drop-down again.
        return false; // once-shot not keep-shot
    }
}
