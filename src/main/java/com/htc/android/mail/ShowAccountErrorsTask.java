/*
 * Re-shows stored send-failure notifications by querying the notification provider and having a
 * fresh SmtpAccountErrorNotifier show each matching account's notification in the given color.
 */
package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProviderContract;

final class ShowAccountErrorsTask implements Runnable {

	final Context context;
	final int color;

	ShowAccountErrorsTask(Context context, int color) {
		this.context = context;
		this.color = color;
	}

	@Override
	public void run() {
		ContentResolver resolver = context.getContentResolver();

		// Type 2 is the type SmtpAccountErrorNotifier writes, so only send-error rows are
		// replayed.
		Cursor cursor = resolver.query(MailProviderContract.notification,
				null, "_type=2", null, null);

		if (cursor != null) {
			if (SmtpAccountErrorNotifier.debug2)
				Logger.info("SMTPAccountErrorNotification", cursor.getCount()
						+ " notification to show");

			while (cursor.moveToNext()) {
				// showNotification finds this existing row and reuses its id and date, so no
				// duplicate row is inserted.
				long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_accountid"));
				(new SmtpAccountErrorNotifier(context)).showNotification(
						accountId, color);
			}

			cursor.close();
		}
	}

}
