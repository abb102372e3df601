/*
 * Runnable for MailSlidingActivity that sends CcEventHub event 4 and then recreates the activity
 * so its views are rebuilt.
 */
package com.htc.android.mail.activity;

import com.htc.lib1.cc.event.CcEventHub;

class RecreateRunnable implements Runnable
{

    final MailSlidingActivity activity;

    RecreateRunnable(MailSlidingActivity activity1)
    {
        activity = activity1;
    }

    public void run()
    {
        CcEventHub.sendEvent(activity.context, 4);
        activity.recreate();
    }
}
