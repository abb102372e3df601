/*
 * When the user unlocks the device while the main activity is resumed, schedules
 * UserPresentRunnable on the activity's main handler. That runnable clears the account's in-line
 * new-mail notification five seconds later; this covers the clear that NewMailReceiver skips while
 * the keyguard is locked.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UserPresentReceiver extends BroadcastReceiver {
	    final MultipleActivitiesMain outer;

    UserPresentReceiver(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MultipleActivitiesMain.DEBUG) {
            Logger.info(MultipleActivitiesMain.TAG, "Action>" + action + ", broadcastReceiver in foreground>" + outer.resumed2);
        }
        // Unlocks while the activity is not resumed schedule nothing.
        if (outer.resumed2) {
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (MultipleActivitiesMain.DEBUG)
                    Logger.info(MultipleActivitiesMain.TAG, "ACTION_USER_PRESENT, mIsInForeground: ");
                // clear the new mail notification after a delay
                if (null != outer.mainHandler) {
                    // No clear is scheduled when mainHandler is null; the delay is 5000 ms.
                    outer.mainHandler.postDelayed(new UserPresentRunnable(this), 5000);
                }
            }
        }
    }

}
