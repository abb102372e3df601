package com.htc.android.mail;

/**
 * Runs on the UI thread after the compose screen switched its account: the address suggestions
 * and the action bar follow the new account.
 */
class AccountChangedRunnable implements Runnable {
    final ComposeActivity activity;

    AccountChangedRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The runnable can run after the screen began finishing or before any account was chosen,
        // so nothing is updated then.
        if (activity.isFinishing() || activity.account == null) {
            return;
        }
        // The suggestion holder may be absent; the title still follows the account.
        if (activity.accountHolder != null) {
            activity.accountHolder.setAccount(activity.account);
        }
        activity.updateActionBarTitle();
    }
}
