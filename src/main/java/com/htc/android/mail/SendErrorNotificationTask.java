/*
 * Re-posts stored send-error notifications: it reads every provider row with _type=3 and, for each
 * row's account, builds a new SendErrorNotification and calls showNotification, which recomputes
 * the outbox count and text.
 */
package com.htc.android.mail;

import android.content.Context;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProviderContract;

final class SendErrorNotificationTask implements Runnable {
    final Context context;
    final int color;

    SendErrorNotificationTask(Context context, int color) {
        this.context = context;
        this.color = color;
    }
    
    @Override
    public void run() {
        Cursor c = null;
        c = context.getContentResolver().query(
                MailProviderContract.notification, null,
                "_type=3", null,
                null);

        if (c != null) {
            if (SendErrorNotification.DEBUG) {
                Logger.debug(
                        "SendErrorNotification",
                        String.valueOf(c.getCount()) + " notification to show");
            }
            // Rows are handled one by one; an account whose outbox is now empty posts nothing.
            while (c.moveToNext()) {
                long accountId = c
                        .getLong(c
                                .getColumnIndexOrThrow("_accountid"));

                SendErrorNotification n = new SendErrorNotification(context);
                n.showNotification(accountId, color);
            }
            if (c != null)
                c.close();
        }
    }
}
