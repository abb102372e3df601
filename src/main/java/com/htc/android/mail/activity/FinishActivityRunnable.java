/*
 * Posted by TranslucentActivity.onResume; it sends CcEventHub event 4 and then finishes that
 * activity.
 */
package com.htc.android.mail.activity;

import com.htc.lib1.cc.event.CcEventHub;

class FinishActivityRunnable implements Runnable
{

    final TranslucentActivity activity;

    FinishActivityRunnable(TranslucentActivity activity1)
    {
        activity = activity1;
    }

    public void run()
    {
        CcEventHub.sendEvent(activity.context, 4);
        activity.finish();
    }
}
