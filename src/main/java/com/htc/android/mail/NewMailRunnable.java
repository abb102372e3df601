/*
 * Runs later on the main handler to clear the in-line new-mail notification for the account the
 * main activity holds at that moment, reaching the activity through the receiver's outer field.
 */
package com.htc.android.mail;

class NewMailRunnable implements Runnable {
	    final NewMailReceiver outer;

    NewMailRunnable(NewMailReceiver newMailReceiver) {
        this.outer = newMailReceiver;
    }

    @Override
    public void run() {
        NewMailNotification.clearNotificationInLine(outer.outer.appContext, outer.outer.accountId);
    }

}
