package com.htc.android.mail.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;

/**
 * The local side of the mail operations the controller runs (move, delete, read, star, empty):
 * it changes the rows at once, and leaves what the server must repeat in pending_requests for the
 * account's server (request 1 delete, 2 move, 3 unread, 4 read, keyed by the mail's uid).
 * A mail that waits for its server delete keeps a hidden row (_del 1) with its uid, which the
 * server removes once the command went through; a POP3 mail the server keeps keeps its hidden row
 * until the server no longer lists its uid, so the fetch does not take it for new.
 */
public class LocalStore {

    protected static final int REQUEST_DELETE = 1;
    protected static final int REQUEST_MOVE = 2;
    protected static final int REQUEST_UNREAD = 3;
    protected static final int REQUEST_READ = 4;

    protected final Context context;
    protected final Account account;
    protected final ContentResolver resolver;

    protected LocalStore(Context context, Account account) {
        this.context = context;
        this.account = account;
        this.resolver = context.getContentResolver();
    }

    /** The store of an account: ExchangeLocalStore for Exchange (protocol 4); null without an account. */
    public static LocalStore getInstance(Context context, Account account) {
        if (context == null || account == null) {
            return null;
        }
        // Only protocol 4 gets the Exchange store; every other protocol uses this one.
        return account.getProtocol() == 4 ? new ExchangeLocalStore(context, account) : new LocalStore(context, account);
    }

    /** IMAP, and the carrier account built on it: the server keeps folders and read states. */
    protected boolean syncsFolders() {
        int protocol = account.getProtocol();
        return protocol == 2 || protocol == 6;
    }

    /** A mail's _uid and _messageid (Message-ID header), or null when its row is gone. */
    protected String[] readUid(long messageId) {
        Cursor c = resolver.query(ContentUris.withAppendedId(MailProviderContract.messages, messageId),
                new String[] {"_uid", "_messageid"}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // No row gives null. Either field may itself be null, and callers check uid[0] before
            // using it for the server.
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    protected void addPendingRequest(int request, long messageId, String[] uid, long fromMailboxId, long toMailboxId) {
        ContentValues values = new ContentValues();
        values.put("_accountId", account.getAccountId());
        values.put("_request", request);
        values.put("_messageId", messageId);
        // uid must be a non-null pair from readUid.
        values.put("_uid", uid[0]);
        values.put("_msgId", uid[1]);
        values.put("_fromMailboxId", fromMailboxId);
        // A negative target leaves _toMailboxId unset; callers pass -1 for delete, read and
        // unread.
        if (toMailboxId >= 0) {
            values.put("_toMailboxId", toMailboxId);
        }
        resolver.insert(MailProviderContract.pendingRequests, values);
    }

    protected void update(long messageId, ContentValues values, boolean notify) {
        // When notify is false, the write goes through noNotifyMessages, so observers of messages
        // are not told.
        Uri uri = notify ? MailProviderContract.messages : MailProviderContract.noNotifyMessages;
        resolver.update(ContentUris.withAppendedId(uri, messageId), values, null, null);
    }

    /**
     * Moves mails to another mailbox. On IMAP a server mail also leaves a hidden row with its uid
     * in the source and a move request; its new uid comes from the server later.
     */
    public void moveMessages(Mailbox from, ArrayList<MailMessage> messages, Mailbox to) {
        // For the same mailbox, nothing changes and no request is queued.
        if (from.getMailboxId() == to.getMailboxId()) {
            return;
        }
        for (MailMessage message : messages) {
            String[] uid = readUid(message.id);
            if (uid == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_mailboxId", to.getMailboxId());
            // A local folder, a non-IMAP account, or a mail without a uid only moves its row.
            if (syncsFolders() && from.isServerFolder() && uid[0] != null) {
                ContentValues hidden = new ContentValues();
                hidden.put("_account", account.getAccountId());
                hidden.put("_mailboxId", from.getMailboxId());
                hidden.put("_uid", uid[0]);
                hidden.put("_messageid", uid[1]);
                hidden.put("_del", 1);
                // The hidden row keeps the old uid in the source folder until the server's move
                // goes through. It is inserted without notification.
                resolver.insert(MailProviderContract.noNotifyMessages, hidden);
                addPendingRequest(REQUEST_MOVE, message.id, uid, from.getMailboxId(), to.getMailboxId());
                // The uid belongs to the source folder; after being cleared here, it is set again
                // from the server.
                values.putNull("_uid");
            }
            update(message.id, values, true);
        }
    }

    /** Exchange moves: see ExchangeLocalStore. */
    public void moveMessagesEas(Mailbox from, ArrayList<MailMessage> messages, Mailbox to, EASMoveItems moveItems,
            boolean syncToRemote) {
        moveMessages(from, messages, to);
    }

    /**
     * Deletes mails. A mail the server holds too (IMAP, or any POP3 mail) is hidden; its delete is
     * queued when the server deletes it too (IMAP, or POP3 that deletes from the server). Any other
     * mail goes at once.
     */
    public void deleteMessages(Mailbox mailbox, ArrayList<MailMessage> messages) {
        // On IMAP the folder decides; on other accounts the delete-from-server setting (1)
        // decides.
        boolean onServer = syncsFolders() ? mailbox.isServerFolder() : account.getDeleteFromServer() == 1;
        for (MailMessage message : messages) {
            String[] uid = readUid(message.id);
            if (uid == null) {
                continue;
            }
            // On IMAP only server-folder mails are hidden. On other accounts every mail with a uid
            // is hidden, even when the server keeps it, so the fetch does not load it again. A
            // mail without a uid goes at once.
            if ((onServer || !syncsFolders()) && uid[0] != null) {
                ContentValues values = new ContentValues();
                values.put("_del", 1);
                update(message.id, values, true);
                if (onServer) {
                    // Only a mail the server deletes too gets a request; -1 means no target
                    // mailbox.
                    addPendingRequest(REQUEST_DELETE, message.id, uid, mailbox.getMailboxId(), -1);
                }
            } else {
                resolver.delete(ContentUris.withAppendedId(MailProviderContract.messages, message.id), null, null);
            }
        }
    }

    /** Exchange deletes: see ExchangeLocalStore. */
    public void deleteMessagesEas(Mailbox mailbox, ArrayList<MailMessage> messages, long accountId,
            boolean addToTracking) {
        deleteMessages(mailbox, messages);
    }

    /** Drafts replaced by a newer copy: only the local rows go. */
    public void deleteOldDrafts(Context context, Mailbox mailbox, ArrayList<MailMessage> messages) {
        // No server request is queued, even for a mail with a uid.
        for (MailMessage message : messages) {
            resolver.delete(ContentUris.withAppendedId(MailProviderContract.messages, message.id), null, null);
        }
    }

    /** Deletes every mail of a mailbox, the server's copies included. */
    public void emptyMailbox(Context context, long accountId, long mailboxId) {
        Mailbox mailbox = account.getMailboxById(mailboxId);
        ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
        // Only visible rows (_del -1) are taken; hidden ones already wait for the server.
        Cursor c = resolver.query(MailProviderContract.messages, new String[] {"_id"},
                "_account = ? AND _mailboxId = ? AND _del = -1",
                new String[] {Long.toString(accountId), Long.toString(mailboxId)}, null);
        if (c != null) {
            while (c.moveToNext()) {
                messages.add(new MailMessage(c.getLong(0)));
            }
            c.close();
        }
        // A mailbox id the account does not know deletes nothing.
        if (mailbox != null) {
            deleteMessages(mailbox, messages);
        }
    }

    public void markAsRead(Context context, Mailbox mailbox, ArrayList<MailMessage> messages, boolean notify) {
        setRead(mailbox, messages, 1, notify);
    }

    public void markAsUnread(Context context, Mailbox mailbox, ArrayList<MailMessage> messages, boolean notify) {
        setRead(mailbox, messages, 0, notify);
    }

    private void setRead(Mailbox mailbox, ArrayList<MailMessage> messages, int read, boolean notify) {
        for (MailMessage message : messages) {
            ContentValues values = new ContentValues();
            values.put("_read", read);
            // The row changes on every account; only IMAP server folders also queue a request
            // below.
            update(message.id, values, notify);
            if (syncsFolders() && mailbox.isServerFolder()) {
                String[] uid = readUid(message.id);
                if (uid != null && uid[0] != null) {
                    addPendingRequest(read == 1 ? REQUEST_READ : REQUEST_UNREAD, message.id, uid,
                            mailbox.getMailboxId(), -1);
                }
            }
        }
    }

    /** Stars (2) or unstars (0) a mail: its type holds the new flag. */
    public void updateFlag(Context context, MailMessage message) {
        ContentValues values = new ContentValues();
        // Only the row changes; no server request is queued here.
        values.put("_flags", message.type);
        update(message.id, values, true);
    }
}
