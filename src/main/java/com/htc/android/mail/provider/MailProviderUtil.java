package com.htc.android.mail.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Account and message helpers over the "mail" provider.
 */
public final class MailProviderUtil {

    private MailProviderUtil() {
    }

    /** The default account, else the first live account, else -1. */
    public static long getDefaultAccountId(Context context) {
        // In the query below, _del = -1 keeps live accounts only. The flagged default account
        // sorts first, and otherwise ties fall back to the lowest _id, so the result does not
        // depend on row order.
        Cursor c = context.getContentResolver().query(MailProviderContract.accounts, new String[] {"_id"},
                "_del = -1", null, "_defaultaccount DESC, _id");
        // A null cursor from the resolver is reported the same as having no account.
        if (c == null) {
            return -1;
        }
        try {
            // An empty result also yields -1, so callers cannot tell "no accounts" from "query
            // failed".
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Live accounts, or every account row when includeDeleted. */
    public static int countAccounts(Context context, boolean includeDeleted) {
        return count(context.getContentResolver(), MailProviderContract.accounts,
                includeDeleted ? null : "_del = -1", null);
    }

    /**
     * Removes the accounts marked deleted (_del = 1), or every account when all; returns how many
     * went. Their mailboxes, mails and pending requests go with them.
     */
    public static int cleanUpAccounts(Context context, boolean all) {
        // A null selection removes every account row, including live ones.
        return context.getContentResolver().delete(MailProviderContract.accounts, all ? null : "_del = 1", null);
    }

    /** The mails of a mailbox, deleted ones aside; the protocol is the account's. */
    public static int countMessagesInMailbox(Context context, long accountId, int protocol, long mailboxId) {
        return count(context.getContentResolver(), MailProviderContract.messages,
                "_account = ? AND _mailboxId = ? AND _del = -1",
                new String[] {Long.toString(accountId), Long.toString(mailboxId)});
    }

    /** Empties every table of the provider (accounts, their mail, notifications, tags). */
    public static void resetData(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Each call below passes a null selection, so every row of that table goes. The calls run
        // independently, and a table already emptied by an earlier cascade just reports zero.
        resolver.delete(MailProviderContract.accounts, null, null);
        resolver.delete(MailProviderContract.mailboxes, null, null);
        resolver.delete(MailProviderContract.messages, null, null);
        resolver.delete(MailProviderContract.parts, null, null);
        resolver.delete(MailProviderContract.pendingRequests, null, null);
        resolver.delete(MailProviderContract.notification, null, null);
        resolver.delete(MailProviderContract.tags, null, null);
        resolver.delete(MailProviderContract.messagesTagsRelation, null, null);
        resolver.delete(MailProviderContract.easTracking, null, null);
    }

    public static void setRetryCount(Context context, long messageId, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("_retryCount", retryCount);
        // The message id goes in the path rather than the selection, so only that one row is
        // updated. A retry count of zero or a negative value is stored as given.
        context.getContentResolver().update(Uri.withAppendedPath(MailProviderContract.messages,
                Long.toString(messageId)), values, null, null);
    }

    private static int count(ContentResolver resolver, Uri uri, String selection, String[] args) {
        // The count(*) projection returns exactly one row. A null cursor or an empty result counts
        // as 0, so a failed query reads as "none".
        Cursor c = resolver.query(uri, new String[] {"count(*)"}, selection, args, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
