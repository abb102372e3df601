/*
 * Offers two static helpers for sending mail. queryRetryIds reads message ids for one account from
 * the mail provider. performDownloadForwarding matches a list of sent message ids against the
 * account's undownloaded forward attachments and hands the matching entries to the attachment
 * download service. The two helpers share only the debug flag, which gates logging.
 */
package com.htc.android.mail.eassvc.sender;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.mailservice.AttachmentDownloadService;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class MailSenderHelper {
    /**
     * Read once when the class loads. Every debug log call below is skipped unless it is set.
     */
    private static boolean debug = DebugFlags.debugBuild;

    public static ArrayList<Long> queryRetryIds(long accountKey, ContentResolver resolver)
    {
        ArrayList<Long> messageIds = null;
        Cursor cursor = null;
        try {
            // Only _id is projected, so column 0 below is the message id.
            String[] id = {
                BaseColumns._ID
            };
            // Done, retried messages of the account that lie in its mailboxes of type 6
            String selection = String.format(Locale.US,
                    "_account=%d AND _del='-1' AND _retryCount>0 AND _done=1 AND _mailboxId in (select _id from mailboxs where _account=%d AND _type=%d)",
                    accountKey, accountKey, (byte) 6);

            cursor = resolver.query(
                    MailProviderContract.messages,
                    id,
                    selection,
                    null,
                    BaseColumns._ID + " desc");

            // A null cursor or a result with no rows leaves messageIds null, so callers get null
            // rather than an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                messageIds = new ArrayList<Long> ();
                do {
                    final long retryId = cursor.getLong(0);
                    messageIds.add(retryId);
                } while(cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when reading the rows throws.
            if (cursor != null && cursor.isClosed() == false)
                cursor.close();
        }

        return messageIds;
    }

    /**
     * Returns the message ids that have pending forward downloads. It returns null when sentMails
     * is null or empty, or when the account has no undownloaded forwards.
     */
    public static ArrayList<Long> performDownloadForwarding(
            long accountId, long protocolId, ArrayList<Long> sentMails, Context context) {
        ArrayList<Long> mails = null;
        if (sentMails != null && !sentMails.isEmpty()) {
            if (debug) {
                EasLog.logDebug("MailSenderHelper", accountId, "performDownloadForwarding: unsent count "+sentMails.size());
            }

            HashMap<Long, Long> undownloadMap = MailMessage.getUndownloadForwards(context, accountId, protocolId);
            if (undownloadMap != null && !undownloadMap.isEmpty()) {
                if (debug) {
                    EasLog.logDebug("MailSenderHelper", accountId, "performDownloadForwarding: all undownload count "+undownloadMap.size());
                }
                mails = new ArrayList<Long>();
                ArrayList<Long> notInMail = new ArrayList<Long>();
                Set<Entry<Long, Long>> set = undownloadMap.entrySet();
                // Map values are message ids compared against sentMails. Keys of unmatched entries
                // are collected first and removed after the loop, because removing from the map
                // while iterating its entry set would make the iterator throw
                // ConcurrentModificationException.
                for (Iterator<Entry<Long,Long>> it = set.iterator(); it.hasNext();) {
                    Entry<Long, Long> e = it.next();
                    Long messageId = e.getValue();
                    if (sentMails.contains(messageId)) {
                        // A message id is added once for each matching entry. With sentMails [5,7]
                        // and a map {100→5, 101→9, 102→5}, mails gets 5 twice and key 101 is
                        // dropped, leaving {100→5, 102→5} to queue.
                        mails.add(messageId);
                    } else {
                        notInMail.add(e.getKey());
                    }
                }
                if (notInMail != null && !notInMail.isEmpty()) {
                    for (long file: notInMail) {
                        undownloadMap.remove(file);
                    }
                }

                if (debug) {
                    EasLog.logDebug("MailSenderHelper", "performDownloadForwarding: valid undownloadFile count "+undownloadMap.size());
                }
                // The trimmed map is queued even when no entries matched. In that case the map is
                // empty and mails is an empty list rather than null.
                AttachmentDownloadService.addForwardAttachmentsToQueue(context, undownloadMap);
               
                if (debug) {
                    EasLog.logDebug("MailSenderHelper", "performDownloadForwarding: add to queue finish");
                }
            } else  {
                if (debug) {
                    EasLog.logDebug("MailSenderHelper", accountId, "performDownloadForwarding: undownload map empty");
                }
            }
        } else {
            if (debug) {
                EasLog.logDebug("MailSenderHelper", accountId, "performDownloadForwarding: unsent list empty");
            }
        }
        return mails;
    }
}
