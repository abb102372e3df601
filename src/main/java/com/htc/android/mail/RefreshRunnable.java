/*
 * Stores the activity's current account id as the in-use account in shared preferences through
 * SharedPreferencesUtil.
 */
package com.htc.android.mail;

import com.htc.android.mail.util.SharedPreferencesUtil;

class RefreshRunnable implements Runnable {

	final ComposeActivity activity;

	RefreshRunnable(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SharedPreferencesUtil.setUsingAccount(activity.appContext,activity.accountId);
	}
}
