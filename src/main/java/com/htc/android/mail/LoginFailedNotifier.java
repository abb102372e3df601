/*
 * Queries the mail provider's notification table for rows whose _type equals the login-failed
 * notification type. For each row it posts one account notification, using the stored account id
 * and the email kept in _bigText. The type given to the constructor is passed on to every
 * notification. As a Runnable, it does the query on whichever thread runs it.
 */
package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProviderContract;

final class LoginFailedNotifier implements Runnable {

    final Context context;
    final int type;

    LoginFailedNotifier(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public void run() {
        ContentResolver cr = context.getContentResolver();
        String notificationType = String.valueOf(AccountLoginFailedNotification.notificationType);
        String where = "_type=?";
        String[] selectionArgs = new String[] {
                notificationType,
        };
        // A null cursor means nothing is shown, and an empty cursor loops zero times.
        Cursor cursor = cr.query(MailProviderContract.notification, null, where, selectionArgs, null);
        if (cursor != null) {
            if (DebugFlags.debugLog)
                Logger.debug("AccountLoginFailedNotification", cursor.getCount()
                        + " notification to show");
            for (; cursor.moveToNext();) {
                // Column indexes are looked up on every row; a missing column throws
                // IllegalArgumentException.
                long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_accountid"));
                String email = cursor.getString(cursor.getColumnIndexOrThrow("_bigText"));

                AccountLoginFailedNotification notification = new AccountLoginFailedNotification(context);
                // A new notification object is built for each row, and false is always passed as
                // the third argument.
                notification.showAccountNotification(accountId, email, false, type);
            }
            cursor.close();
        }
    }
}
