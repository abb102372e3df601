/*
 * Handles the meeting decline button on the read-thread screen. It gets the current thread adapter
 * and asks the activity for READ_CALENDAR through requestPermission, passing the value 5 and an
 * ActionPendingPermissionRunnable that carries the code 12 and the adapter. Only when
 * requestPermission returns true is the decline action performed at once.
 */
package com.htc.android.mail.activity;

import android.Manifest;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.util.ReadScreenUtil;

import java.lang.ref.WeakReference;

class MeetingDeclineClickListener implements android.view.View.OnClickListener {
    final ReadThreadActivity activity;

    MeetingDeclineClickListener(ReadThreadActivity readthreadactivity) {
        activity = readthreadactivity;
    }

    @Override
    public void onClick(View view) {
        Logger.debug("ReadThreadActivity", "click meeting decline");
        MailThreadAdapter listAdapter = activity.getCurrentAdapter();
        if(listAdapter == null) {
            Logger.debug("ReadThreadActivity", "listAdapter == null");
        } else {
            // A weak reference lets the runnable refer to the activity without keeping it strongly
            // reachable.
            WeakReference<ReadThreadActivity> mainReference = new WeakReference<ReadThreadActivity>(activity);
            ReadThreadActivity.ActionPendingPermissionRunnable action = new ReadThreadActivity.ActionPendingPermissionRunnable(mainReference, 12, listAdapter);
            // A false result means the permission is not held yet, and this click does nothing
            // more apart from an optional log entry.
            if(!activity.requestPermission(mainReference, Manifest.permission.READ_CALENDAR, 5, action)) {
                if(DebugFlags.debugLog)
                    Logger.debug("ReadThreadActivity", (new StringBuilder("Return, doesn't have permision:")).append(Manifest.permission.READ_CALENDAR).toString());
            } else {
                activity.performCurrentAction(listAdapter, ReadScreenUtil.ReadScreenAction.decline);
            }
        }
    }
}
