/*
 * Each operation opens a new ExchangeServiceProxy and hands the work over; this class only reads
 * and writes the mail provider around that call. searchMail counts earlier results to page
 * further, then stores each match as a message row in the search folder. fetchPartByUid reads the
 * part row for its file reference, name and size, requests the attachment, and reports refusals
 * with a toast posted to the main thread. fetchMultiAttachments feeds each unsaved part of a
 * message into fetchPartByUid until the server is stopped.
 */
package com.htc.android.mail.server;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.htc.android.mail.Account;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.eassvc.pim.EASGalSearchResult;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.android.mail.eassvc.pim.EASMailSearchResult;
import com.htc.android.mail.exception.ServerSearchException;
import com.htc.android.mail.mailservice.ExchangeServiceProxy;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.TimeUtil;

/**
 * The receive server of Exchange accounts (protocol 4). The work is done by the Exchange service,
 * which this server reaches through ExchangeServiceProxy: syncs, attachment downloads and global
 * address list searches.
 */
public class AttachmentDownloadServer extends Server {
    private static final String TAG = "AttachmentDownloadServer";
    /** Exchange service answers to an attachment request. */
    private static final int ATTACHMENT_NOT_ALLOWED = 311;
    /**
     * Both 309 and 306 give the same failure toast, while 311 gives its own toast; any other
     * result shows nothing.
     */
    private static final int ATTACHMENT_TOO_LARGE = 309;
    private static final int ATTACHMENT_FAILED = 306;

    /**
     * Replaced by setContext and read at call time by every instance method, so a swap affects
     * later calls only.
     */
    Context context;
    private Account account;

    public AttachmentDownloadServer(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    /** Whether the Exchange account can search mail on the server. */
    public static boolean isActive(Context context, long accountId) {
        return new ExchangeServiceProxy(context).isSupportSearchOnServer(accountId);
    }

    /** Searches the global address list of the Exchange account with that address. */
    public static EASGalSearchResult searchGal(Context context, String accountAddress, CharSequence constraint) {
        // constraint must not be null, because toString is called on it directly.
        return new ExchangeServiceProxy(context).searchGal(accountAddress, constraint.toString());
    }

    /**
     * Server search through the Exchange service (Search, store Mailbox): the next count matches
     * of mailbox, after those in the search folder already, are stored there.
     */
    @Override
    public int[] searchMail(Mailbox mailbox, Mailbox searchMailbox, String key, int count) throws Exception {
        // Counts the rows already stored for this pair of search folder and source mailbox. That
        // count becomes the start of the requested range, so repeated calls page on: 25 stored and
        // a count of 10 asks for results 25 to 34.
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MailProviderContract.messages, new String[] {"_id"}, "_mailboxId = ? AND _searchFromMailboxId = ?",
                new String[] {Long.toString(searchMailbox.getMailboxId()), Long.toString(mailbox.getMailboxId())}, null);
        // A null cursor counts as no earlier results, so the range then starts at 0.
        int have = c != null ? c.getCount() : 0;
        if (c != null) {
            c.close();
        }
        EASMailSearchElement element = new EASMailSearchElement();
        element.accountId = account.getAccountId();
        element.rangeStart = have;
        element.rangeEnd = have + count - 1;
        EASMailSearchElement.QueryElement query = new EASMailSearchElement.QueryElement();
        query.queryCondition = 1;
        query.FreeText = key;
        // The collection searched is the source mailbox's server id, not the search folder's.
        query.collectionId = mailbox.getRemoteId();
        element.queryList.add(query);
        EASMailSearchResult result = new ExchangeServiceProxy(context).searchMail(element);
        // A missing result or any status other than 1 fails the whole search before anything is
        // inserted.
        if (result == null || result.getStatus() != 1) {
            throw new ServerSearchException("search status " + (result == null ? "none" : result.getStatus()), 0);
        }
        // Each match becomes a new message row in the search folder, and _searchFromMailboxId
        // records its source mailbox; the count above filters on that column.
        for (Bundle found : result.getElements()) {
            ContentValues values = new ContentValues();
            values.put("_account", account.getAccountId());
            values.put("_mailboxId", searchMailbox.getMailboxId());
            values.put("_searchFromMailboxId", mailbox.getMailboxId());
            values.put("_uid", found.getString("longId"));
            values.put("_subject", found.getString("subject"));
            values.put("_from", found.getString("from"));
            values.put("_to", found.getString("to"));
            values.put("_internaldate", TimeUtil.parseDateTimeToMillis(found.getString("dateReceived")));
            // Only the string "1" marks the row read; a missing or any other value stores 0.
            values.put("_read", "1".equals(found.getString("read")) ? 1 : 0);
            cr.insert(MailProviderContract.messages, values);
        }
        // Returns the server total and the matches still left, with a negative total taken as 0.
        // Example: a total of 100, 25 stored before and 10 returned gives {100, 65}; the remainder
        // never drops below 0.
        int total = Math.max(result.getTotal(), 0);
        return new int[] {total, Math.max(0, total - have - result.getElements().size())};
    }

    /** Syncs the mailbox through the Exchange service ("syncMailbox"). */
    @Override
    public int refresh2(Mailbox mailbox, Bundle flag) {
        // The proxy call's outcome is not read; the return value is always 0.
        new ExchangeServiceProxy(context).syncMailbox(account.getAccountId(), mailbox.getRemoteId(), flag);
        return 0;
    }

    /** Downloads one attachment (partId) of a message through the Exchange service. */
    @Override
    public void fetchPartByUid(Mailbox mailbox, String uid, long msgId, long partId, String index, String encode,
            String charsetOrFilename, String mimetype, boolean notCheckPartsTable) {
        // These defaults apply when the part row is missing or the cursor is null: no file
        // reference, the passed name, and size 0. A stored name replaces the passed one only when
        // it is non-null.
        String fileReference = null;
        String fileName = charsetOrFilename;
        int size = 0;
        Cursor c = context.getContentResolver().query(MailProviderContract.parts,
                new String[] {"_filereference", "_filename", "_filesize"}, "_id = ?",
                new String[] {Long.toString(partId)}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    fileReference = c.getString(0);
                    if (c.getString(1) != null) {
                        fileName = c.getString(1);
                    }
                    size = c.getInt(2);
                }
            } finally {
                c.close();
            }
        }
        int result = new ExchangeServiceProxy(context).getAttachment(account.getAccountId(), msgId, partId,
                fileReference, fileName, false, 0, size);
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "attachment " + partId + " of " + msgId + ": " + result);
        }
        // Posting to the main looper lets the toast show on whichever thread this method runs.
        Handler main = new Handler(Looper.getMainLooper());
        if (result == ATTACHMENT_NOT_ALLOWED) {
            main.post(new ShowAttachNotAllowToast(this));
        } else if (result == ATTACHMENT_TOO_LARGE || result == ATTACHMENT_FAILED) {
            main.post(new ShowAttachFailToast(this));
        }
    }

    /**
     * Downloads the attachments of a message that are not stored yet; with downloadImages only
     * the inline images of its HTML body.
     */
    @Override
    public void fetchMultiAttachments(Mailbox mailbox, MailMessage message, boolean downloadImages) {
        // Selects parts that have a name but no stored file path. With downloadImages, the filter
        // also requires content type TYPE_RELATED; that constant is joined into the SQL text,
        // while the message id goes in as an argument.
        Cursor c = context.getContentResolver().query(MailProviderContract.parts,
                new String[] {"_id", "_filename"},
                "_message = ? AND _filename <> '' AND (_filepath IS NULL OR _filepath = '')"
                        + (downloadImages ? " AND _contenttype = " + AttachmentType.TYPE_RELATED : ""),
                new String[] {Long.toString(message.id)}, null);
        if (c == null) {
            return;
        }
        try {
            // isStop is checked before each part, so stopping the server ends the loop after the
            // current download. The cursor's filename is passed as the fallback name, and
            // fetchPartByUid rereads the part row for its reference and size.
            while (c.moveToNext() && !isStop()) {
                fetchPartByUid(mailbox, null, message.id, c.getLong(0), null, null, c.getString(1), null, true);
            }
        } finally {
            c.close();
        }
    }
}
