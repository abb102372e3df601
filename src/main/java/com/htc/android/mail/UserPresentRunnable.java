/*
 * Delayed task that clears the in-line new-mail notification for whatever account the main
 * activity holds when it runs, reached through the receiver's outer field.
 */
package com.htc.android.mail;

class UserPresentRunnable implements Runnable {
    final UserPresentReceiver outer;

    UserPresentRunnable(UserPresentReceiver userPresentReceiver) {
        this.outer = userPresentReceiver;
    }

    @Override
    public void run() {
        NewMailNotification.clearNotificationInLine(outer.outer.appContext, outer.outer.accountId);
    }
}
