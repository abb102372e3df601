package com.htc.android.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Request;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Mails picked for one move, delete or read change. Each mail is kept with its account, mailbox
 * and server uid; the change goes to the mail service as one request per account and source
 * mailbox, with the commands the service knows: 2 move, 4 delete, 5 mark unread, 6 mark read.
 */
public class BatchMoveTask {

    /**
     * One picked mail. mailboxId is its source mailbox. serverUid is null for mails added by setup
     * or ItemSelection; for group entries it holds the group name.
     */
    private static final class Entry {
        final long accountId;
        final long mailboxId;
        final long messageId;
        final String serverUid;

        Entry(long accountId, long mailboxId, long messageId, String serverUid) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.messageId = messageId;
            this.serverUid = serverUid;
        }
    }

    /** Keyed by message id, so a mail added twice is sent once. */
    private final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<Long, Entry>();

    /** Groups given to setup, as account id and group name (held in serverUid). */
    private final ArrayList<Entry> groups = new ArrayList<Entry>();

    public void addMessage(long accountId, long mailboxId, long messageId, String serverUid) {
        // Adding an id a second time replaces its entry but keeps the first position, since
        // LinkedHashMap does not reorder on a replace.
        entries.put(messageId, new Entry(accountId, mailboxId, messageId, serverUid));
    }

    /**
     * Adds a mail together with the other mails of its group (conversation) in the account; the
     * group's mails are looked up when the task runs.
     */
    public void setup(long accountId, long mailboxId, long messageId, String group) {
        // The picked mail goes in without a uid. If its group's rows include it, addGroupMessages
        // replaces the entry with the uid read from the provider.
        addMessage(accountId, mailboxId, messageId, null);
        if (group != null) {
            // The -1 ids are placeholders; addGroupMessages reads only accountId and the group
            // name.
            groups.add(new Entry(accountId, -1, -1, group));
        }
    }

    public boolean contains(long messageId) {
        return entries.containsKey(messageId);
    }

    /**
     * Moves the mails to the mailbox targetMailboxId and syncs the move to the server.
     */
    public void moveTo(Context context, MailServiceBase controller, long targetMailboxId) {
        moveTo(context, controller, targetMailboxId, true);
    }

    /**
     * syncToRemote false moves the mails only here, for mails the server has moved itself. Mails
     * of an account that has no mailbox targetMailboxId, or that are in it already, stay.
     */
    public void moveTo(Context context, MailServiceBase controller, long targetMailboxId, boolean syncToRemote) {
        for (Request request : buildRequests(context, 2)) {
            Account account = request.getAccount(context);
            Mailbox toMailbox = account.getMailboxById(targetMailboxId);
            // Never null here: for command 2, buildRequests always stores the source under
            // "FromMailbox".
            Mailbox fromMailbox = request.extras.getParcelable("FromMailbox");
            // Skips only this account/mailbox request. An unknown target, or one equal to the
            // source, leaves that group of mails in place while the other requests still go.
            if (toMailbox == null || toMailbox.getMailboxId() == fromMailbox.getMailboxId()) {
                continue;
            }
            request.extras.putParcelable("ToMailbox", toMailbox);
            request.extras.putBoolean("syncToRemote", syncToRemote);
            controller.abortRequest(request);
        }
    }

    /**
     * Deletes the mails.
     */
    public void execute(Context context, MailServiceBase controller) {
        for (Request request : buildRequests(context, 4)) {
            controller.completeRequest(request);
        }
    }

    /**
     * Marks the mails read, or unread when read is false.
     */
    public void execute(Context context, MailServiceBase controller, boolean read) {
        for (Request request : buildRequests(context, read ? 6 : 5)) {
            controller.executeRequest(request);
        }
    }

    /**
     * One request per account and source mailbox, in the order the mails were added. Mails whose
     * account or mailbox is gone are left out.
     */
    private ArrayList<Request> buildRequests(Context context, int command) {
        // Groups are expanded first, so their mails join the same per-account/mailbox requests.
        // Groups are cleared after that, so a second command on this task adds none again.
        addGroupMessages(context);
        LinkedHashMap<String, Request> requests = new LinkedHashMap<String, Request>();
        for (Entry entry : entries.values()) {
            // Example: account 3, mailbox 12 gives the key "3/12", and every mail with that pair
            // shares one request.
            String key = entry.accountId + "/" + entry.mailboxId;
            Request request = requests.get(key);
            if (request == null) {
                Account account = AccountPool.AccountLookup.getAccountById(context, entry.accountId);
                Mailbox mailbox = account != null ? account.getMailboxById(entry.mailboxId) : null;
                if (mailbox == null) {
                    // The mail is dropped. No request is stored, so a later mail with the same key
                    // looks its account up again.
                    continue;
                }
                request = new Request();
                request.copy = command;
                request.setAccountId(entry.accountId);
                request.extras = new Bundle();
                // A move names its source "FromMailbox", and moveTo adds "ToMailbox"; the other
                // commands use "Mailbox".
                request.extras.putParcelable(command == 2 ? "FromMailbox" : "Mailbox", mailbox);
                request.extras.putParcelableArrayList("MailMessageList", new ArrayList<MailMessage>());
                requests.put(key, request);
            }
            MailMessage message = new MailMessage(entry.messageId, entry.accountId, entry.serverUid);
            message.setMailboxId(entry.mailboxId);
            request.extras.<MailMessage>getParcelableArrayList("MailMessageList").add(message);
        }
        return new ArrayList<Request>(requests.values());
    }

    private void addGroupMessages(Context context) {
        for (Entry group : groups) {
            Cursor cursor = context.getContentResolver().query(MailProviderContract.messages,
                    new String[] { "_id", "_mailboxId", "_uid" }, "_account = ? AND _group = ?",
                    new String[] { String.valueOf(group.accountId), group.serverUid }, null);
            // A failed query skips only this group; the mail picked through setup is still in
            // entries.
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    addMessage(group.accountId, cursor.getLong(1), cursor.getLong(0), cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
        }
        // Each group is expanded only once per task.
        groups.clear();
    }
}
