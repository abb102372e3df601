/*
 * Handles the propose-time button for a meeting on the read-thread screen. It gets the current
 * thread adapter and asks the activity for READ_CALENDAR through requestPermission, passing the
 * value 5 and an ActionPendingPermissionRunnable that carries the code 13 and the adapter. Only
 * when requestPermission returns true is the proposeTime action performed at once.
 */
package com.htc.android.mail.activity;

import android.Manifest;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;

import java.lang.ref.WeakReference;

class MeetingProposeTimeClickListener implements android.view.View.OnClickListener {
    final ReadThreadActivity activity;

    MeetingProposeTimeClickListener(ReadThreadActivity readthreadactivity) {
        activity = readthreadactivity;
    }

    @Override
    public void onClick(View view) {
        Logger.debug("ReadThreadActivity", "click proposeTime");
        MailThreadAdapter listAdapter = activity.getCurrentAdapter();
        if(listAdapter == null) {
        	Logger.debug("ReadThreadActivity", "listAdapter == null");
        } else {
            // A weak reference lets the runnable refer to the activity without keeping it strongly
            // reachable.
            WeakReference<ReadThreadActivity> mainReference = new WeakReference<ReadThreadActivity>(activity);
            ReadThreadActivity.ActionPendingPermissionRunnable action = new ReadThreadActivity.ActionPendingPermissionRunnable(mainReference, 13, listAdapter);
            // A false result means the permission is not held yet, and this click does nothing
            // more apart from an optional log entry.
            if(!activity.requestPermission(mainReference, Manifest.permission.READ_CALENDAR, 5, action)) {
            	if(DebugFlags.debugLog)
            		Logger.debug("ReadThreadActivity", (new StringBuilder("Return, doesn't have permision:")).append(Manifest.permission.READ_CALENDAR).toString());
            } else {
            	activity.performCurrentAction(listAdapter, com.htc.android.mail.util.ReadScreenUtil.ReadScreenAction.proposeTime);
            }
        }
    }
}
