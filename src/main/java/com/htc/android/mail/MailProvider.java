/*
 * Keeps the older com.htc.android.mail names of the mail provider working on top of
 * com.htc.android.mail.provider.MailProvider. Most URIs and list column indexes are copied from
 * MailProviderContract, so the old and new names lead to the same paths and cursor positions. Each
 * static helper builds one ContentValues or selection and sends it through the resolver of
 * appContext(). instance() shares a single ContentProviderClient through sClient. ProviderHelper
 * is the SQLiteOpenHelper: it creates the tables on a new database, starts background cleanup
 * threads, and hands a downgrade to DowngradeHelper.
 */
package com.htc.android.mail;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.htc.android.mail.database.DowngradeHelper;
import com.htc.android.mail.database.MailDbErrorHandler;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;

/**
 * The older name of the "mail" provider (com.htc.android.mail.provider.MailProvider): its static
 * URIs, list projection, helpers and database helper, as the older code calls them.
 */
public class MailProvider extends com.htc.android.mail.provider.MailProvider {

    public static final Uri sAccountsURI = MailProviderContract.accounts;
    public static final Uri sMessagesURI = MailProviderContract.messages;
    public static final Uri sMailBoxURI = MailProviderContract.mailboxes;
    public static final Uri sPartsURI = MailProviderContract.parts;
    public static final Uri sPendingRequestURI = MailProviderContract.pendingRequests;
    public static final Uri sNoNotifyMessagesURI = MailProviderContract.noNotifyMessages;
    public static final Uri sNotificationURI = MailProviderContract.notification;
    public static final Uri sProviderSettingsURI = MailProviderContract.providerSettings;
    public static final Uri sSummariesMailboxURI = Uri.parse("content://mail/summaries");
    public static final Uri sEASMessagesURI = Uri.parse("content://mail/easMessages");
    public static final Uri sEASPartsURI = Uri.parse("content://mail/easParts");
    public static final Uri sEASTracking = MailProviderContract.easTracking;
    public static final Uri sSearchSvrMessagesURI = Uri.parse("content://mail/searchSvrMessages");
    public static final Uri sSearchSvrPartsURI = Uri.parse("content://mail/searchSvrParts");
    public static final Uri sPeopleDataURI = Uri.parse("content://mail/peopleData");
    public static final Uri sPeopleGroupURI = Uri.parse("content://mail/peopleGroup");

    /** The message list; positions as in MailProviderContract.messageListColumns. */
    public static final String[] sSummaryColumns = MailProviderContract.messageListColumns;
    /**
     * Each index is copied from the contract rather than numbered here, so it stays aligned with
     * the order of sSummaryColumns as the contract defines it.
     */
    public static final int sSummaryIdIdx = MailProviderContract.idIndex;
    public static final int sSummaryFromIdx = MailProviderContract.senderIndex;
    public static final int sSummarySubjectIdx = MailProviderContract.subjectIndex;
    public static final int sSummaryInternaldateIdx = MailProviderContract.internalDateIndex;
    public static final int sSummaryFlagsIdx = MailProviderContract.flagsIndex;
    public static final int sSummaryReadIdx = MailProviderContract.readIndex;
    public static final int sSummaryDownloadtotalsizeIdx = MailProviderContract.downloadTotalSizeIndex;
    public static final int sSummaryMessagesizeIdx = MailProviderContract.messageSizeIndex;
    public static final int sSummaryIncAttachmentIdx = MailProviderContract.incAttachmentIndex;
    public static final int sSummaryMailActIdx = MailProviderContract.mailActIndex;
    public static final int sSummarySubjtypeIdx = MailProviderContract.subjTypeIndex;
    public static final int sSummaryImportanceIdx = MailProviderContract.importanceIndex;
    public static final int sSummaryMessageClassIntIdx = MailProviderContract.messageClassIntIndex;
    /** The outgoing list; positions as in MailProviderContract.messageListWithRecipientsColumns. */
    public static final int sSummaryOutIdIdx = MailProviderContract.recipientsIdIndex;
    /**
     * These outgoing indexes fit only a cursor built with messageListWithRecipientsColumns;
     * reading a cursor of sSummaryColumns with them gives the wrong columns.
     */
    public static final int sSummaryOutSubjectIdx = MailProviderContract.recipientsSubjectIndex;
    public static final int sSummaryOutInternaldateIdx = MailProviderContract.recipientsInternalDateIndex;
    public static final int sSummaryOutFlagsIdx = MailProviderContract.recipientsFlagsIndex;
    public static final int sSummaryOutReadIdx = MailProviderContract.recipientsReadIndex;
    public static final int sSummaryOutDownloadtotalsizeIdx = MailProviderContract.recipientsDownloadTotalSizeIndex;
    public static final int sSummaryOutMessagesizeIdx = MailProviderContract.recipientsMessageSizeIndex;
    public static final int sSummaryOutIncAttachmentIdx = MailProviderContract.recipientsIncAttachmentIndex;
    public static final int sSummaryOutMailActIdx = MailProviderContract.recipientsMailActIndex;
    public static final int sSummaryOutSubjtypeIdx = MailProviderContract.recipientsSubjTypeIndex;
    public static final int sSummaryOutImportanceIdx = MailProviderContract.recipientsImportanceIndex;
    public static final int sSummaryOutMessageClassIntIdx = MailProviderContract.recipientsMessageClassIntIndex;
    public static final int sSummaryOutToIdx = MailProviderContract.recipientsToIndex;
    public static final int sSummaryOutToStringIdx = MailProviderContract.recipientsToStringIndex;
    public static final int sSummaryOutCcIdx = MailProviderContract.recipientsCcIndex;
    public static final int sSummaryOutCcString = MailProviderContract.recipientsCcStringIndex;
    /** A conversation row: _id, _subject, count(*), _group. */
    public static final int sSummaryThreadSubjectIdx = 1;
    /**
     * These are literal positions: they match only a projection laid out as _id, _subject,
     * count(*), _group. Index 0 (_id) has no constant of its own.
     */
    public static final int sSummaryThreadCountIdx = 2;
    public static final int sSummaryThreadGroupIdx = 3;
    /** A group row: _id, title, count(*), read count. */
    public static final int sSummaryGroupsIdIdx = 0;
    /**
     * Also literal: the title at 1 and the counts at 2 and 3 hold only while the group query keeps
     * that column order.
     */
    public static final int sSummaryGroupsTitleIdx = 1;
    public static final int sSummaryGroupsCountIdx = 2;
    public static final int sSummaryGroupsReadCountIdx = 3;

    /**
     * Read and written only inside the synchronized instance(), so the class lock guards it across
     * threads.
     */
    private static ContentProviderClient sClient;

    /** A client of the provider of this process, for the older code's query/insert/update/delete calls. */
    public static synchronized ContentProviderClient instance() {
        com.htc.android.mail.provider.MailProvider provider = current();
        // A client is acquired when none is cached, or when the cached client's local provider is
        // not the object current() returns. If current() returns null, the cached client is
        // reused. acquireContentProviderClient returns null when no provider has the authority
        // "mail", and then the next call tries again.
        if (sClient == null || (provider != null && sClient.getLocalContentProvider() != provider)) {
            sClient = appContext().getContentResolver().acquireContentProviderClient("mail");
        }
        return sClient;
    }

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    public static int getDbVersion() {
        return DATABASE_VERSION;
    }

    public static long getDefaultAccountId() {
        return MailProviderUtil.getDefaultAccountId(appContext());
    }

    public static void setDefaultAccountById(long accountId) {
        ContentValues values = new ContentValues();
        // Only the row of accountId is written with _defaultaccount 1; this call does not itself
        // clear the flag on any other account row.
        values.put("_defaultaccount", 1);
        appContext().getContentResolver().update(Uri.withAppendedPath(sAccountsURI, Long.toString(accountId)),
                values, null, null);
    }

    public static Account getAccount(long accountId) {
        return AccountPool.AccountLookup.getAccountById(appContext(), accountId);
    }

    public static boolean IsAccountExisted(String selection) {
        // selection is raw SQL with no arguments. A null cursor counts as no match, and the cursor
        // is closed in finally once its count is read.
        Cursor c = appContext().getContentResolver().query(sAccountsURI, new String[] {"_id"}, selection, null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public static void updateAccount(Context context, long accountId, String emailAddress, String password,
            int protocol, String provider, String providerGroup, String accountType, int pollFrequency) {
        // Every column is put even when its argument is null, so a null argument writes NULL over
        // the stored value. This method uses the caller's context, not appContext().
        ContentValues values = new ContentValues();
        values.put("_emailaddress", emailAddress);
        values.put("_password", password);
        values.put("_protocol", protocol);
        values.put("_provider", provider);
        values.put("_providerGroup", providerGroup);
        values.put("_accountType", accountType);
        values.put("_poll_frequency_number", pollFrequency);
        context.getContentResolver().update(Uri.withAppendedPath(sAccountsURI, Long.toString(accountId)),
                values, null, null);
    }

    /** Marks a message fully fetched (done 1) or not (0); the protocol is the account's. */
    public static void updateMessageDone(long messageId, int done, int protocol) {
        // _done is set through an _id selection on the message table, so an unknown id changes
        // zero rows without an error.
        ContentValues values = new ContentValues();
        values.put("_done", done);
        appContext().getContentResolver().update(sMessagesURI, values, "_id = ?",
                new String[] {Long.toString(messageId)});
    }

    public static void updateRead(Uri messageUri, int read, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("_read", read);
        // With notify false, the same row is updated through sNoNotifyMessagesURI plus the last
        // path segment of messageUri, so messageUri must end in the message id: a URI ending in
        // /42 becomes sNoNotifyMessagesURI/42.
        Uri uri = notify ? messageUri
                : Uri.withAppendedPath(sNoNotifyMessagesURI, messageUri.getLastPathSegment());
        appContext().getContentResolver().update(uri, values, null, null);
    }

    public static void deleteMessagesByMailbox(long accountId, long mailboxId) {
        // Both ids are in the selection, so a mailbox with the same id under another account keeps
        // its messages.
        appContext().getContentResolver().delete(sMessagesURI, "_account = ? AND _mailboxId = ?",
                new String[] {Long.toString(accountId), Long.toString(mailboxId)});
    }

    /** The number of mails of a mailbox, deleted ones aside. */
    public static int getTotalMailNum(long accountId, int protocol, int mailboxId) {
        return MailProviderUtil.countMessagesInMailbox(appContext(), accountId, protocol, mailboxId);
    }

    /** The open helper of mail.db. */
    public static class ProviderHelper extends SQLiteOpenHelper {
        /**
         * Kept for onDowngrade, which gives it to DowngradeHelper.
         */
        public final Context context;

        public ProviderHelper(Context context) {
            // MailDbErrorHandler is the DatabaseErrorHandler the framework calls when it finds the
            // database file corrupt.
            super(context, DATABASE_NAME, null, DATABASE_VERSION, new MailDbErrorHandler(context));
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // createTables comes from the parent provider. The cache cleanup after it runs on its
            // own thread, so onCreate does not wait for that cleanup.
            createTables(db);
            // A new database refers to none of the files a former one left.
            new Thread(new ClearMailCacheTask(this)).start();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // onOpen runs on every open of the database, so every open starts one more
            // ClearTempImagesTask thread.
            new Thread(new ClearTempImagesTask(this)).start();
        }

        /**
         * Empty: when the file's version is lower than DATABASE_VERSION, SQLiteOpenHelper still
         * stores the new version number, and no table is changed.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** A newer version's database keeps its accounts and mailboxes, in this version's tables. */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // DowngradeHelper gets this helper and the open db; start reports whether the
            // downgrade worked.
            DowngradeHelper helper = new DowngradeHelper(context, this, db);
            boolean done;
            try {
                done = helper.start();
            } catch (SQLException e) {
                // An SQLException from start counts as a failed downgrade, so it leads to
                // dropAllOnFailure instead of leaving onDowngrade.
                done = false;
            }
            if (!done) {
                helper.dropAllOnFailure();
            }
            // release is reached on both the success path and the failure path.
            helper.release();
        }
    }
}
