/*
 * Handles the NOTIFY_NEW_MAIL broadcast only while the main activity is resumed (resumed2). If the
 * intent asks for the notification to be shown and the keyguard is not locked, it posts
 * NewMailRunnable on the activity's main handler. That runnable clears the in-line new-mail
 * notification for the current account five seconds later. Broadcasts while not resumed, other
 * actions, a false show flag, or a locked screen all leave the notification in place.
 */
package com.htc.android.mail;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NewMailReceiver extends BroadcastReceiver {
	    final MultipleActivitiesMain outer;

    NewMailReceiver(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MultipleActivitiesMain.DEBUG) {
            Logger.info(MultipleActivitiesMain.TAG, "Notification Action>" + action + ", broadcastReceiver in foreground>"
                    + outer.resumed2);
        }
        if (outer.resumed2) {
            if (action.equals("com.htc.mail.NOTIFY_NEW_MAIL")) {
                // Missing extras default to false and -1, so an intent without the show flag is
                // ignored; firstMessageId and mAccount are only logged.
                boolean shouldNotify = intent.getBooleanExtra(
                        NewMailNotification.newMailNotificationShowKey, false);
                long firstMessageId = intent.getLongExtra(
                        NewMailNotification.firstMessageIdKey, -1);
                long mAccount = intent.getLongExtra(
                        "accountId", -1);
                if (MultipleActivitiesMain.DEBUG) {
                    Logger.info(MultipleActivitiesMain.TAG, "NOTIFY_NEW_MAIL_ACTION," + shouldNotify + "," + mAccount + "," +  firstMessageId);
                }
                if (shouldNotify) {
                    KeyguardManager km = (KeyguardManager) outer.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean inKeyguardRestrictedInputMode = km.isKeyguardLocked();
                    if (MultipleActivitiesMain.DEBUG)
                        Logger.info(MultipleActivitiesMain.TAG, "isKeyguardLocked: " + inKeyguardRestrictedInputMode);
                    // While the keyguard is locked no clear is scheduled here; UserPresentReceiver
                    // schedules the same delayed clear once the user unlocks.
                    if (!inKeyguardRestrictedInputMode) {
                        // clear the new mail notification after a delay
                        if (MultipleActivitiesMain.DEBUG)
                            Logger.debug(MultipleActivitiesMain.TAG, "Receive new mail coming notification accid="
                                    + outer.accountId);
                        if (null != outer.mainHandler) {
                            // The clear uses outer.accountId as read when the runnable runs 5000
                            // ms later, not the account id from the intent; with a null
                            // mainHandler no clear is scheduled.
                            outer.mainHandler.postDelayed(new NewMailRunnable(this), 5000);
                        }
                    }
                }
            }
        }
    }
}
