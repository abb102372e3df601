/*
 * Reacts to mail broadcasts by looking up the Exchange account in the mail provider and then
 * clearing or showing notifications for it, or by starting a contact sync service. onReceive
 * stores the context and intent in fields and starts a thread that reads them. That thread first
 * resolves accountId from the accounts table and only then dispatches on the intent action.
 * Without an Exchange account row, no action is handled.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.htc.android.mail.NewMailNotification;
import com.htc.android.mail.SendErrorNotification;
import com.htc.android.mail.SmtpAccountErrorNotifier;
import com.htc.android.mail.provider.MailProviderContract;

public class EASNotification extends BroadcastReceiver
{
    final static boolean DEBUG_BROADCAST = true;
    private Context mContext;
    private Intent mIntent;
    /**
     * Stays -1 unless the query finds a row, so any negative value means no Exchange account was
     * found.
     */
    private int accountId = -1;
    private static final String TAG = "EAS_NOTIFI";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive " + intent.getAction());
        // Both fields must be set before the thread starts, since the thread reads them rather
        // than the parameters.
        mContext = context;
        mIntent = intent;
        // The provider query and notification calls run off the caller's thread, so onReceive
        // returns right away without waiting for them.
        new Thread(new Runnable() {
            public void run()
            {
                String [] strProjection = {
                        "_id" };
                // Escaping yields the clause " _provider = 'Exchange'", which matches accounts
                // whose provider column equals Exchange.
                StringBuilder whereClause = new StringBuilder(" _provider = ");
                DatabaseUtils.appendEscapedSQLString(whereClause, "Exchange");
                // Only the _id column is fetched, with no selection arguments and no sort order.
                Cursor curAccount = mContext.getContentResolver().query(MailProviderContract.accounts,
                        strProjection, whereClause.toString(), null, null);
                if (curAccount != null) {
                    try {
                        // Only the first row is read, so with several Exchange accounts the one
                        // the provider returns first is used; an empty cursor leaves accountId at
                        // -1.
                        if (curAccount.moveToFirst())
                            accountId = curAccount.getInt(curAccount.getColumnIndexOrThrow("_id"));
                    } finally {
                        if (curAccount != null) {
                            curAccount.close();
                            curAccount = null;
                        }
                    }
                }
                boolean bExchangeAccountExist = true;
                // Reached with -1 when the cursor was null or empty, and the action is then
                // ignored entirely.
                if (accountId < 0) {
                    bExchangeAccountExist = false;
                    Log.w(TAG, "No Exchange Account!");
                    Log.d(TAG, "onReceive End");
                }

                if (bExchangeAccountExist)
                {
                    String action = mIntent.getAction();
                    if (action.equals("android.intent.action.mail.cleanNotification"))
                    {
                        // This single action clears all three kinds of notification for the
                        // account: account-error, send-error and new-mail.
                        SmtpAccountErrorNotifier smtpAccountErrorNotification = new SmtpAccountErrorNotifier(
                                mContext);
                        smtpAccountErrorNotification.clearNotification(accountId);
                        SendErrorNotification sendErrorNotification = new SendErrorNotification(
                                mContext);
                        sendErrorNotification.clearNotification(accountId);
                        NewMailNotification.clearNotification(mContext, accountId);
                    }
                    else if (action.equals("android.intent.action.mail.cleanSendErrorNotification"))
                    {
                        Log.v(TAG, "cleanSendErrorNotification");
                        SendErrorNotification sendErrorNotification = new SendErrorNotification(
                                mContext);
                        sendErrorNotification.clearNotification(accountId);
                    }
                    else if (action.equals("android.intent.action.mail.sendErrorNotification")) // Send
                                                                                                // Mail
                                                                                                // Error
                                                                                                // Notification
                    {
                        // A missing extra defaults to 2 and so takes the generic send-error path
                        // below; only exactly 1 shows the account-error notification.
                        int error = mIntent.getIntExtra("extra.eas.mail.sendmailErrorcode", 2);
                        // error code 1 means an account error
                        if (error == 1)
                        {
                            Log.e(TAG, "sendmail fail (account error)");
                            SmtpAccountErrorNotifier smtpAccountErrorNotification = new SmtpAccountErrorNotifier(
                                    mContext);
                            smtpAccountErrorNotification.showNotification(accountId, 0);
                        } else
                        {
                            Log.e(TAG, "sendmail fail");
                            SendErrorNotification sendErrorNotification = new SendErrorNotification(
                                    mContext);
                            sendErrorNotification.showNotification(accountId, 0);
                        }
                    }
                    else if (action.equals("android.intent.action.mail.newMailNotification")) // Show
                                                                                              // New
                                                                                              // Mail
                                                                                              // Notification
                    {
                        // The broadcast tells of new mail without a count: at least one.
                        NewMailNotification.showNotificationInLine(mContext, accountId, 1, 0L);
                    }
                    else if (action.equals("android.intent.action.CONTACT_DB_CORRUPT")) {
                        // An explicit component sends the syncContacts action to EASAppSvc in the
                        // com.htc.android.mail package, rather than letting the system resolve the
                        // action.
                        Intent intent = new Intent("com.htc.android.eas.syncContacts");
                        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");
                        mContext.startService(intent);
                    }
                    // Logged only when an account was found; the no-account path logs its own end
                    // message above.
                    Log.d(TAG, "onReceive End");
                }
            }
        }).start();
    }
}
