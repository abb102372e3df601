/*
 * Writes an outgoing mail with an optional local attachment straight into the mail provider, then
 * queues it for sending. sendMail picks the account and builds one batch: the message insert at
 * index 0, a plain-text body part, an optional attachment part, and an update of the message's
 * size fields. Both part inserts and the update take the new message id by back-reference to
 * result 0, so the message insert must stay first. applyBatch runs the batch on the "mail"
 * authority and returns the new message id, or 0 on failure. Only a nonzero id is handed to
 * RequestController to send.
 */
package com.htc.android.mail.autotest;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.ConversationGrouper;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.a.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A utility class that provides the method to send Mail to specified account directly with a local file attached.
 */
public final class AutoTestMailSender {
    /**
     * Log tag used by the debug and error logs below.
     */
    private static final String TAG = "AutoTestMailSender";

    /**
     * Send a mail to an address with a local file attached to specified account.
     * 
     * @param context
     * @param account - An specified account which is used to send mail. If its id is Long.MAX_VALUE, the default account is used.
     * @param receiver - The address of receiver.
     * @param subject - The subject of mail.
     * @param content - The content of mail.
     * @param fileToAttach - A local file to attach.
     */
    public static void sendMail(Context context, Account account, String receiver, String subject, String content, File fileToAttach) {
        // An account whose id is Long.MAX_VALUE stands for "use the default account".
        Account realAccount = getRealAccount(context, account);
        // When the chosen account is null, nothing is written to the provider and nothing is sent.
        if (realAccount == null) {
            if (DebugFlags.debugLog) Logger.debug(TAG, "sendMail: account is null which returned from method getRealAccount(XX, XX)");
        } else {
            ContentProviderOperation operation1 = saveMessage(context, realAccount, receiver, subject, content);
            ArrayList<ContentProviderOperation> operations2 = saveParts(context, realAccount, content, fileToAttach);

            // The message operation is added first because every later operation back-references
            // result index 0.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(operation1);
            operations.addAll(operations2);
            // Returns the id parsed from the message insert's URI, or 0 when the batch failed or
            // threw.
            long messageId = applyBatch(context, operations);
            // A zero id means the batch did not produce a message, so no send is queued.
            if (messageId != 0) {
                RequestController.getInstance(context).sendMessage(realAccount.getAccountId(), messageId, DeviceUtils.getRetryCount(context));
            }
        }
    }

    private static Account getRealAccount(Context context, Account account) {
        // Only the sentinel id is swapped for the default account; any other account is returned
        // as given.
        if (account.getAccountId() == Long.MAX_VALUE) {
            long id = AccountPool.getInstance(context).getDefaultAccountId(context);
            account = AccountPool.getInstance(context).getAccount(context, id);
        }

        return account;
    }

    /**
     * Returns null when the account is null; sendMail only calls it with an account that is not
     * null.
     */
    private static ContentProviderOperation saveMessage(Context context, Account account, String receiver, String subject, String content) {
        ContentProviderOperation operation = null;
        if (account != null) {
            // The mail goes into the outbox, which the send request sends.
            long mailboxId = account.getOutboxMailbox().getMailboxId();

            ContentValues message = new ContentValues();
            // The server uid stays null because the message exists only locally so far.
            message.putNull("_uid");
            message.put("_from", account.getName());
            message.put("_fromEmail", account.getEmailAddress());
            message.put("_subject", subject);
            message.put("_to", receiver);
            message.put("_cc", "");
            message.put("_bcc", "");
            message.put("_account", account.getAccountId());
            message.put("_flags", 0);
            message.put("_read", 0);
            // Date and internal date each read the clock separately, so they can differ by a
            // millisecond.
            message.put("_date", System.currentTimeMillis());
            message.put("_internaldate", System.currentTimeMillis());
            message.put("_mailboxId", mailboxId);
            message.put("_retryCount", DeviceUtils.getRetryCount(context));
            // A random UUID gives each test mail a unique Message-ID.
            String msgId = UUID.randomUUID().toString() + "@mailclient.example";
            message.put("_messageid", msgId);
            message.put("_sync", 0);
            message.put("_local", "1");
            message.put("_importance", 1);

            // References come only from the subject, with -1 as the message id argument.
            String references = ConversationGrouper.getReferences(subject, -1L);
            if (references != null) {
                message.put("_references", references);
            }
            // A one-element array works as an out-parameter: getGroup fills slot 0, which is
            // stored below even when no group string comes back.
            long[] groupPseudo = new long[1];
            String group = ConversationGrouper.getGroup(context, account.getName(), receiver, subject,
                                                  "", "", references, -1L, groupPseudo);
            if (group != null) {
                message.put("_group", group);
            }
            message.put("_groupPseudo", groupPseudo[0]);
            // HTML line breaks become newlines before the text goes through b_2.a and
            // DeviceUtils.makePreview to form the preview.
            content = content.replace("<br>", "\n");
            String preview = b_2.a(content, false);
            preview = DeviceUtils.makePreview(preview);
            message.put("_preview", preview);

            // Add some missing values for EAS
            if (account.getProtocol() == 4) {
                message.put("_notaddTrack", -1);
                message.put("_messageClass", "IPM.Note");
                message.put("_allDayEvent", "0");
                message.put("_responseRequested", "0");
                message.put("_sensitivity", "0");
                message.put("_synckey", "0");
                message.put("_smartCommand", 0);
                message.put("_refMsgId", 0);
            }

            // Inserted into the messages table; its result URI carries the id that later
            // operations use.
            operation = ContentProviderOperation.newInsert(MailProviderContract.messages).withValues(message).build();
        } else {
            if (DebugFlags.debugLog) Logger.debug(TAG, "saveMessage: account is null which from method sendMail()");
        }

        return operation;
    }

    private static ArrayList<ContentProviderOperation> saveParts(Context context, Account account, String content, File file) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // The size starts as the body's character count, not its encoded byte count.
        int messageSize = content.length();
        int containAtt = 0;
        ContentValues part = new ContentValues();
        part.put("_mimetype", "text/plain");
        part.put("_text", content);
        part.put("_account", account.getAccountId());
        part.put("_flags", 0);

        // The body part's _message column takes the id from result 0, the message insert.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MailProviderContract.parts).withValues(part)
                                                                   .withValueBackReference("_message", 0);
        operations.add(builder.build());

        // Without a file, _incAttachment stays 0 and the size is the body alone.
        if (file != null) {
            containAtt = 1;
            ContentProviderOperation op = insertPart(account, file);
            operations.add(op);
            // The long file length is narrowed back to int by the compound assignment. Example: a
            // 100-character body plus a 2048-byte file gives 2148.
            messageSize += file.length();
        }

        // make sure message size and attachment ststus are synced
        ContentValues msgVal = new ContentValues();
        // The message was inserted without size or attachment fields; this update fills them in
        // once the parts are known.
        msgVal.put("_incAttachment", containAtt);
        msgVal.put("_readsize", messageSize);
        msgVal.put("_readtotalsize", messageSize);
        msgVal.put("_downloadtotalsize", messageSize);
        msgVal.put("_messagesize", messageSize);

        // The selection arg array starts with one empty slot, which withSelectionBackReference(0,
        // 0) fills with the new message id, so only that row is updated.
        ContentProviderOperation op = ContentProviderOperation.newUpdate(MailProviderContract.messages).withValues(msgVal)
                                                                                  .withSelection("_id = ?", new String[1])
                                                                                  .withSelectionBackReference(0, 0).build();
        operations.add(op);

        return operations;
    }

    private static ContentProviderOperation insertPart(Account account, File file) {
        // The MIME type is looked up from the file-name extension. An unknown extension gives a
        // null type, which is stored as null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put("_mimetype", mime);
        values.put("_filename", file.getName());
        values.put("_filepath", file.getPath());
        values.put("_contenttype", AttachmentType.LOCAL_FILE);
        // The file size is read from the file system at the moment the batch is built.
        values.put("_filesize", file.length());
        // Each attachment part gets its own random UUID.
        String uuid = UUID.randomUUID().toString();
        values.put("_uuid", uuid);
        values.put("_account", account.getAccountId());

        return ContentProviderOperation.newInsert(MailProviderContract.parts)
                                       .withValues(values)
                                       .withValueBackReference("_message", 0)
                                       .build();
    }

    private static long applyBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        try {
            // All operations run as one batch, so later operations can use the results of earlier
            // ones.
            ContentProviderResult[] results = context.getContentResolver().applyBatch("mail", operations);
            boolean success = (results != null && results.length > 0);
            if (success) {
                // Result 0 belongs to the message insert, so its URI ends with the new message id.
                return ContentUris.parseId(results[0].uri);
            } else {
                Log.e(TAG, "applyBatch fail!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // Both provider failures and an empty result end here, returning 0.
        return 0;
    }
}
