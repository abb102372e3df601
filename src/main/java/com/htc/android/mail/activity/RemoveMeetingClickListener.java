/*
 * Handles the remove-from-calendar button for a meeting on the read-thread screen. It gets the
 * current thread adapter and asks the activity for WRITE_CALENDAR through requestPermission,
 * passing the value 6 and an ActionPendingPermissionRunnable that carries the code 15 and the
 * adapter. Only when requestPermission returns true does removeFromCalendarCurrent run at once.
 */
package com.htc.android.mail.activity;

import android.Manifest;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;

import java.lang.ref.WeakReference;

class RemoveMeetingClickListener implements android.view.View.OnClickListener {
    final ReadThreadActivity activity;

    RemoveMeetingClickListener(ReadThreadActivity readthreadactivity) {
        activity = readthreadactivity;
    }

    @Override
    public void onClick(View view) {
        if(DebugFlags.debugLog)
            Logger.debug("ReadThreadActivity", "click RemoveMeetingFromCalendar");
        MailThreadAdapter listAdapter = activity.getCurrentAdapter();
        if(listAdapter == null) {
            Logger.debug("ReadThreadActivity", "listAdapter == null");
        } else {
            // A weak reference lets the runnable refer to the activity without keeping it strongly
            // reachable.
            WeakReference<ReadThreadActivity> mainReference = new WeakReference<ReadThreadActivity>(activity);
            ReadThreadActivity.ActionPendingPermissionRunnable action = new ReadThreadActivity.ActionPendingPermissionRunnable(mainReference, 15, listAdapter);
            // A false result means the permission is not held yet, and this click does nothing
            // more apart from an optional log entry.
            if(!activity.requestPermission(mainReference, Manifest.permission.WRITE_CALENDAR, 6, action)) {
                if(DebugFlags.debugLog)
                    Logger.debug("ReadThreadActivity", (new StringBuilder("Return, doesn't have permision:")).append(Manifest.permission.WRITE_CALENDAR).toString());
            } else {
                activity.removeFromCalendarCurrent(listAdapter);
            }
        }
    }
}
