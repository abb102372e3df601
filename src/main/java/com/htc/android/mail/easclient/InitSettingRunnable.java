package com.htc.android.mail.easclient;

import android.database.Cursor;

import com.htc.android.mail.eassvc.util.EasLog;

import java.util.ArrayList;

/**
 * Reads, off the UI thread, the addresses that earlier setups stored in the shared accounts
 * provider (updatePublicAccount) and hands them to the handler as message 6, which offers them
 * as suggestions in the email field.
 */
class InitSettingRunnable implements Runnable {
	final AbstractExchangeSetupActivity activity;

	InitSettingRunnable(final AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ArrayList<String> addresses = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(AbstractExchangeSetupActivity.ACCOUNTS_URI,
					new String[] {"_account"}, null, null, null);
			// A null cursor ends the loop at once and leaves the list empty.
			while (cursor != null && cursor.moveToNext()) {
				String address = cursor.getString(0);
				// Empty and repeated addresses are skipped; the rest stay in the order the query
				// returns them.
				if (address != null && address.length() > 0 && !addresses.contains(address)) {
					addresses.add(address);
				}
			}
		} catch (Exception e) {
			// The provider belongs to another package and may be missing; then there is nothing
			// to suggest.
			EasLog.info(activity.className, "no saved accounts: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Sent even when the list is empty or the query failed, so the handler always gets message
		// 6.
		activity.handler.obtainMessage(6, addresses).sendToTarget();
	}
}
