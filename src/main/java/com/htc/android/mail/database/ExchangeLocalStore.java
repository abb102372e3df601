/*
 * Handles Exchange moves, deletes, empty-folder, read and flag changes: it changes the local rows
 * right away and records what the server must repeat. Each per-mail step first reads the mail's
 * server id with readUid and skips mails whose row is gone. The folder's collection id comes from
 * ExchangeUtil. Moves are recorded as one easTracking insert per mail and added to the caller's
 * EASMoveItems. The other changes gather provider operations from MailResendHelper and commit them
 * in one batch through apply.
 */
package com.htc.android.mail.database;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.sender.MailResendHelper;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;

/**
 * The local store of an Exchange account: rows change at once, and what the server must repeat
 * goes to the tracking table (easTracking), keyed by the mail's server id and its folder's
 * collection id (the mailbox's _serverid).
 */
public class ExchangeLocalStore extends LocalStore {

    /**
     * Package-private, so instances come from LocalStore.getInstance, which picks this class for
     * protocol 4.
     */
    ExchangeLocalStore(Context context, Account account) {
        super(context, account);
    }

    private String collectionId(Mailbox mailbox) {
        // Can be null; only moveMessagesEas checks for that, and the other methods pass it on
        // unchanged.
        return ExchangeUtil.getMailboxSvrIdbyMailboxId(mailbox.getMailboxId(), resolver);
    }

    private void apply(ArrayList<ContentProviderOperation> operations) {
        // Skips the provider call when nothing was queued, for example when no mail had a server
        // id.
        if (operations.isEmpty()) {
            return;
        }
        // A failed batch is only logged. The local row changes made before it are not undone.
        try {
            resolver.applyBatch(MailProviderContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.e("ExchangeLocalStore", "tracking update failed", e);
        } catch (OperationApplicationException e) {
            Log.e("ExchangeLocalStore", "tracking update failed", e);
        }
    }

    /**
     * Moves the rows, and for the server names each mail in moveItems (for the MoveItems command)
     * with a pending move row (_move 1, _param 1) in the tracking table.
     */
    @Override
    public void moveMessagesEas(Mailbox from, ArrayList<MailMessage> messages, Mailbox to, EASMoveItems moveItems,
            boolean syncToRemote) {
        // Both ids are looked up once for the whole list, not once per mail.
        String source = collectionId(from);
        String destination = collectionId(to);
        for (MailMessage message : messages) {
            String[] uid = readUid(message.id);
            if (uid == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_mailboxId", to.getMailboxId());
            update(message.id, values, true);
            // A mail with no server id, or a folder with no collection id, is moved locally only,
            // with no command or tracking row.
            if (syncToRemote && uid[0] != null && source != null && destination != null) {
                EASMoveItems.EASMoveItem item = new EASMoveItems.EASMoveItem();
                item.messageId = message.id;
                item.serverId = uid[0];
                item.srcCollectionId = source;
                item.dstCollectionId = destination;
                // The caller owns moveItems and sends the MoveItems command; this method only adds
                // to it.
                moveItems.items.add(item);
                ContentValues track = new ContentValues();
                track.put("_accountId", account.getAccountId());
                track.put("_message", message.id);
                track.put("_uid", uid[0]);
                // The tracking row records the source folder, the one the server still holds the
                // mail in.
                track.put("_collectionId", source);
                track.put("_move", 1);
                track.put("_param", 1);
                // Inserted one at a time, unlike the batched operations of the other methods.
                resolver.insert(MailProviderContract.easTracking, track);
            }
        }
    }

    @Override
    public void deleteMessagesEas(Mailbox mailbox, ArrayList<MailMessage> messages, long accountId,
            boolean addToTracking) {
        String collection = collectionId(mailbox);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (MailMessage message : messages) {
            // The server id must be read before the row is deleted, because readUid returns null
            // once the row is gone.
            String[] uid = readUid(message.id);
            if (uid == null) {
                continue;
            }
            resolver.delete(ContentUris.withAppendedId(MailProviderContract.messages, message.id), null, null);
            if (addToTracking && uid[0] != null) {
                // Uses the accountId argument rather than this store's account.
                MailResendHelper.addDeleteMailInsert(accountId, message.id, uid[0], collection, operations);
            }
        }
        apply(operations);
    }

    /** Empties the folder here and queues the server's empty-folder command. */
    @Override
    public void emptyMailbox(Context context, long accountId, long mailboxId) {
        // Unlike LocalStore.emptyMailbox, this deletes every row of the folder with no _del filter
        // and does not go through deleteMessages, so no per-mail deletes are queued.
        resolver.delete(MailProviderContract.messages, "_account = ? AND _mailboxId = ?",
                new String[] {Long.toString(accountId), Long.toString(mailboxId)});
        String collection = ExchangeUtil.getMailboxSvrIdbyMailboxId(mailboxId, resolver);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // A single empty-folder command covers the whole folder on the server.
        MailResendHelper.addEmptyFolderInsert(accountId, collection, operations);
        apply(operations);
    }

    /** Queues the read state (1 read, 0 unread) of each mail for the server. */
    public void trackReadChange(long accountId, ArrayList<MailMessage> messages, Mailbox mailbox, int read) {
        String collection = collectionId(mailbox);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (MailMessage message : messages) {
            String[] uid = readUid(message.id);
            // Mails without a server id are marked only locally; read is passed through as given.
            if (uid != null && uid[0] != null) {
                MailResendHelper.addReadCmdInsert(accountId, message.id, uid[0], collection, read, operations);
            }
        }
        apply(operations);
    }

    /** Queues the star (2) or no star (0) of a mail for the server. */
    public void trackFlagChange(long accountId, MailMessage message, Mailbox mailbox) {
        String[] uid = readUid(message.id);
        if (uid == null || uid[0] == null) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // message.type carries the flag value, and the collection id is looked up only once a
        // server id is known.
        MailResendHelper.addFlagCmdInsert(accountId, message.id, uid[0], collectionId(mailbox), message.type, operations);
        apply(operations);
    }
}
