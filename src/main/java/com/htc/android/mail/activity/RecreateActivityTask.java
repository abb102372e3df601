/*
 * Runnable posted by MailActivity.onResume that, in this order, notifies the completion observers,
 * raises theme event 4 and recreates the activity.
 */
package com.htc.android.mail.activity;

import com.htc.lib1.cc.theme.CcEventHub;

class RecreateActivityTask implements Runnable {
    final MailActivity activity;

    RecreateActivityTask(MailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.completeObservers();
        CcEventHub.notifyThemeEvent(activity.context, 4);
        activity.recreate();
    }
}
