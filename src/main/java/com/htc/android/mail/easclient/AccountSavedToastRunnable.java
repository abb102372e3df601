/*
 * Shows a short account-saved toast with the ExchangeFullSetting activity as the Toast context,
 * and only when run() is called.
 */
package com.htc.android.mail.easclient;

import android.widget.Toast;

import com.htc.android.mail.R;

class AccountSavedToastRunnable implements Runnable {
	final ExchangeFullSetting setting;

    AccountSavedToastRunnable(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void run() {
		// show a toast
		Toast.makeText(setting, R.string.accountSaved, Toast.LENGTH_SHORT)
				.show();
	}
}
