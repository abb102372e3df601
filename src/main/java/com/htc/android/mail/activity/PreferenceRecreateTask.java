/*
 * Runnable posted by MailPreferenceActivity.onResume that raises theme event 4 through CcEventHub
 * and then recreates that activity.
 */
package com.htc.android.mail.activity;

import com.htc.lib1.cc.theme.CcEventHub;

class PreferenceRecreateTask implements Runnable {
    final MailPreferenceActivity activity;

    PreferenceRecreateTask(MailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CcEventHub.notifyThemeEvent(activity.context, 4);
        activity.recreate();
    }
}
