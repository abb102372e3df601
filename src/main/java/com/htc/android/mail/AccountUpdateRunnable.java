/*
 * Runnable wrapper whose run disconnects the account captured at construction.
 */
package com.htc.android.mail;

class AccountUpdateRunnable implements Runnable {
	final Account account;
	AccountUpdateRunnable(final Account act){
		this.account=act;
	}
	public void run() {
		account.disconnect();
	}
}
