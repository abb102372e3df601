/*
 * Looks up Exchange-sync values through a ContentResolver: message uids, mailbox ids and mailbox
 * server ids from the mail provider's messages, mailboxes and tracking tables, a body part's MIME
 * type, and an event's cal_sync2 value from the calendar provider. Most lookups build a selection
 * string, query one column, read only the first row and close the cursor in a finally block, so
 * callers get one value or a default (null or -1) when nothing matches. joinStrings,
 * getMoveItemIds and getMoveItemServerIds turn move-item lists into joined id strings, and
 * fillMessageServerIds uses joinStrings to build an SQL IN clause. No state is shared beyond the
 * debug flag.
 */
package com.htc.android.mail.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExchangeUtil {

    /**
     * Read once when the class loads, so later changes to DebugFlags.debugLog do not switch the
     * debug logging here on or off.
     */
    private static boolean debug = DebugFlags.debugLog;

    /**
     * Returns the _uid of the message row with the given _id, or null for a non-positive id, a
     * null resolver, no matching row, or any exception during the query, which is printed and
     * swallowed.
     */
    public static String getUidByMessageId(long messageId, boolean isGlobalMail, ContentResolver cr) {
        if (messageId <= 0 || cr == null) {
            Logger.error("ExchangeUtil", "getUidByMessageId error: parameter is null.");
            return null;
        }

        String UID = null;
        Cursor cur = null;
        try {
            StringBuilder selection = new StringBuilder("_id=");
            // The id is appended as a quoted SQL literal, so message 42 gives the selection
            // _id='42'.
            DatabaseUtils.appendEscapedSQLString(selection, Long.toString(messageId));
            cur = cr.query(MailProviderContract.messages, new String[] {
                "_uid"
            }, selection.toString(), null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    UID = cur.getString(cur.getColumnIndexOrThrow("_uid"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return UID;
    }

    /**
     * Returns the _id of the account's first mailbox whose _serverid matches, or -1 when none
     * does. Query exceptions are not caught here and reach the caller. A null serverId becomes the
     * text "null" through String.valueOf and is matched as the literal 'null'.
     */
    public static long getMailboxIdByServerId(long accountId, String serverId, ContentResolver cr) {
        long mailboxId = -1;
        Cursor cur = null;

        try {
            String[] projection = {"_id"};
            String selection = String.format(Locale.US, "_account=%d AND _serverid=%s", accountId,
                    DatabaseUtils.sqlEscapeString(String.valueOf(serverId)));

            cur = cr.query(MailProviderContract.mailboxes, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                     mailboxId = cur.getLong(0);
                }
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return mailboxId;
    }

    /**
     * Returns the _id of the account's first mailbox with _type 6, or -1 if there is none;
     * exceptions propagate to the caller.
     */
    public static long getMailboxIdByType(long accountId, ContentResolver cr) {
        long mailboxId = -1;
        Cursor cur = null;

        try {
            String[] projection = {"_id"};
            String selection = String.format(Locale.US, "_account=%d AND _type=%d", accountId, 6);

            cur = cr.query(MailProviderContract.mailboxes, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                     mailboxId = cur.getLong(0);
                }
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return mailboxId;
    }

    /**
     * Same pattern as getMailboxIdByType, but it matches _type 4 and returns that mailbox's
     * _serverid, or null when no such mailbox exists.
     */
    public static String getMailboxSvrIdByType(long accountId, ContentResolver cr) {
        String svrId = null;
        Cursor cur = null;

        try {
            String[] projection = {"_serverid"};
            String selection = String.format(Locale.US, "_account=%d AND _type=%d", accountId, 4);

            cur = cr.query(MailProviderContract.mailboxes, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    svrId = cur.getString(0);
                }
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return svrId;
    }

    /**
     * Finds the server id of the mailbox holding the message through a subquery on
     * messages._mailboxId. It returns null without querying when isGlobalMail is true, and also
     * for invalid arguments, no match, or a swallowed exception.
     */
    public static String getMailboxSvrIdById(long messageId, boolean isGlobalMail, ContentResolver cr) {
        if (messageId <= 0 || cr == null) {
            Logger.error("ExchangeUtil", "getMailboxSvrIdById error: parameter is null.");
            return null;
        }

        if (isGlobalMail) {
            if (debug) {
                Logger.debug("ExchangeUtil", "getMailboxSvrIdById, is globalMail, return null");
            }
            return null;
        }

        String svrId = null;
        Cursor cur = null;
        try {
            String[] projection = {"_serverid"};
            String selection = String.format(Locale.US, "_id in (select _mailboxId from messages where _id=%d)", messageId);

            cur = cr.query(MailProviderContract.mailboxes, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    svrId = cur.getString(cur.getColumnIndexOrThrow("_serverid"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return svrId;
    }

    /**
     * Reads cal_sync2 of the first calendar event whose _sync_id equals syncId. It returns null
     * when none matches or the query throws. A null syncId is matched as the literal 'null'.
     */
    public static String getMailboxSvrIdByEventSyncId(String syncId, ContentResolver cr) {
        String svrId = null;
        Cursor cur = null;
        if (debug) {
            Logger.debug("ExchangeUtil", "> getMailboxSvrIdByEventSyncId: " + syncId);
        }
        try {
            String[] projection = {"cal_sync2"};
            String selection = String.format(Locale.US, "_sync_id=%s",
                    DatabaseUtils.sqlEscapeString(String.valueOf(syncId)));

            cur = cr.query(android.provider.CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    svrId = cur.getString(cur.getColumnIndexOrThrow("cal_sync2"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return svrId;
    }

    /**
     * Returns the _collectionId stored in the EAS tracking table for this account and message uid,
     * or null when there is no row or an exception is swallowed.
     */
    public static String getMailboxSvrIdFromTrackingTBL(long accountId, String msgSvrId, ContentResolver cr) {
        String svrId = null;
        Cursor cur = null;
        if (debug) {
            Logger.debug("ExchangeUtil", "> getMailboxSvrIdFromTrackingTBL: " + accountId + ", " + msgSvrId);
        }
        try {
            String[] projection = {"_collectionId"};
            String selection = String.format(Locale.US, "_accountId=%d AND _uid=%s", accountId,
                    DatabaseUtils.sqlEscapeString(String.valueOf(msgSvrId)));

            cur = cr.query(MailProviderContract.easTracking, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    svrId = cur.getString(cur.getColumnIndexOrThrow("_collectionId"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        if (debug) {
            Logger.debug("ExchangeUtil", "< getMailboxSvrIdFromTrackingTBL: " + svrId);
        }

        return svrId;
    }

    /**
     * Finds the mailbox server id for the message with this uid in this account through a
     * subquery. Unlike the catch-all lookups, exceptions propagate, and a missing row is logged as
     * an error before returning null. The early return inside try still runs the finally block, so
     * the cursor is closed.
     */
    public static String getMailboxSvrIdByMailSvrId(Account account, String svrId, ContentResolver cr) {
        String ret = null;
        Cursor cur = null;
        if (debug) {
            Logger.debug("ExchangeUtil", "> getMailboxSvrIdByMailSvrId: " + account.getAccountId() + "," + svrId);
        }
        try {
            String[] projection = {"_serverid"};
            StringBuilder sb = new StringBuilder();
            sb.append("_id in (select _mailboxId from messages where _uid=");
            DatabaseUtils.appendEscapedSQLString(sb, svrId);
            // The account id is a long concatenated directly, so only the uid needs escaping.
            sb.append(" AND _account=" + account.getAccountId() + ")");

            cur = cr.query(MailProviderContract.mailboxes, projection, sb.toString(), null, null);
            if (cur == null || !cur.moveToFirst()) {
                Logger.error("ExchangeUtil", "getMailboxSvrIdByMailSvrId error: can not get mailbox server id");
                return null;
            }
            ret = cur.getString(cur.getColumnIndexOrThrow("_serverid"));
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        if (debug) {
            Logger.debug("ExchangeUtil", "< getMailboxSvrIdByMailSvrId: " + ret);
        }
        return ret;
    }

    /**
     * Maps a local mailbox _id to its _serverid with the same quoted-literal selection as
     * getUidByMessageId. It returns null on no match or a swallowed exception.
     */
    public static String getMailboxSvrIdbyMailboxId(long mailboxId, ContentResolver cr) {
        String svrId = null;
        Cursor cur = null;
        if (debug) {
            Logger.debug("ExchangeUtil", "> getMailboxSvrIdbyMailboxId: " + mailboxId);
        }

        try {
            StringBuilder selection = new StringBuilder("_id=");
            DatabaseUtils.appendEscapedSQLString(selection, Long.toString(mailboxId));
            cur = cr.query(MailProviderContract.mailboxes, new String[] {
                "_serverid"
            }, selection.toString(), null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    svrId = cur.getString(cur.getColumnIndexOrThrow("_serverid"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        if (debug) {
            Logger.debug("ExchangeUtil", "< getMailboxSvrIdbyMailboxId: " + svrId);
        }

        return svrId;
    }

    /**
     * Joins the list with separator and can wrap each element with sqlEscapeString; null elements
     * are left out. For example ["3","7"] with "," and escaping gives '3','7', ready for an SQL IN
     * list. An empty list gives an empty string.
     */
    public static final String joinStrings(List<String> list, String separator, boolean isSQLEscapeString) {
        if (list.size() <= 0) return "";
        final StringBuilder sb = new StringBuilder();
        if (list.size() > 0 && list.get(0) != null) {
            if (isSQLEscapeString) {
                sb.append(DatabaseUtils.sqlEscapeString(list.get(0)));
            } else {
                sb.append(list.get(0));
            }
        }
        // From the second element on, the separator is written only before a non-null element, so
        // a skipped null adds no separator. ["a", null, "b"] gives a,b.
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i) != null) {
                sb.append(separator);
                if (isSQLEscapeString) {
                    sb.append(DatabaseUtils.sqlEscapeString(list.get(i)));
                } else {
                    sb.append(list.get(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Collects each move item's local messageId as a decimal string, in item order, in the form
     * joinStrings takes.
     */
    public static List<String> getMoveItemIds(EASMoveItems moveItems) {
        final List<String> messageIDs = new ArrayList<String>();
        for (EASMoveItems.EASMoveItem item : moveItems.items) {
            messageIDs.add(Long.toString(item.messageId));
        }
        return messageIDs;
    }

    /**
     * Collects each move item's serverId in item order; null server ids are added as they are.
     */
    public static List<String> getMoveItemServerIds(EASMoveItems moveItems) {
        final List<String> messageIDs = new ArrayList<String>();
        for (EASMoveItems.EASMoveItem item : moveItems.items) {
            messageIDs.add(item.serverId);
        }
        return messageIDs;
    }

    /**
     * Stores each message's server uid from the given folder into the messages.
     * @return the same list, or null if a lookup fails
     */
    public static ArrayList<MailMessage> fillMessageServerIds(ArrayList<MailMessage> msgs, long srcFolderId, ContentResolver cr) {
        // A null or empty input gives null, the same result as a failed lookup.
        if (msgs == null || msgs.isEmpty()) {
            return null;
        }

        final List<String> ids = new ArrayList<String>();
        for (MailMessage msg : msgs) {
            ids.add(Long.toString(msg.id));
        }

        if (ids.size() != msgs.size()) {
            Logger.error("ExchangeUtil", "getMsgServerId fail #1");
            return null;
        }

        // Each id is quoted. Messages 5 and 9 in folder 12 give the selection _id in ('5','9') AND
        // _mailboxId=12.
        final String strIds = joinStrings(ids, ",", true);
        Cursor c = null;
        try {
            c = cr.query(MailProviderContract.messages, new String[] {
                "_id", "_uid"
            }, "_id in (" + strIds + ") AND _mailboxId=" + srcFolderId, null, null);
            // Only messages that lie in srcFolderId come back, and a message with no returned row
            // keeps its current subject. If no row comes back at all, the whole call returns null.
            // Exceptions from the query propagate.
            if ((c != null) && c.moveToFirst()) {
                do {
                    long nextKey = c.getLong(c.getColumnIndexOrThrow("_id"));
                    String nextSvrId = c.getString(c.getColumnIndexOrThrow("_uid"));
                    // A linear scan over msgs for each row finds the message with the row's _id.
                    // The row's _uid is then written into that message's subject field,
                    // overwriting it.
                    for (MailMessage msg : msgs) {
                        if (msg.id == nextKey) {
                            msg.subject = nextSvrId;
                            break;
                        }
                    }
                } while (c.moveToNext());
            } else {
                Logger.error("ExchangeUtil", "getMsgServerId fail #2");
                return null;
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return msgs;
    }

    /**
     * Returns the server id of the mailbox named by the account's _defaultfolderId, or null if the
     * account or that mailbox is missing; exceptions propagate to the caller.
     */
    public static String getDefaultMailboxSvrId(long accountId, ContentResolver cr) {
        String svrId = null;
        Cursor cur = null;
        try {
            String[] projection = {"_serverid"};
            String selection = String.format(Locale.US, "_id in (select _defaultfolderId from accounts where _id=%d)", accountId);

            cur = cr.query(MailProviderContract.mailboxes, projection, selection, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    svrId = cur.getString(0);
                }
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return svrId;
    }

    /**
     * Returns the MIME type of the first part of the message with an empty filename and a
     * text/html or text/plain type, or null. The message id is passed as a bound selection
     * argument. No sort order is given, so when both types exist the provider's row order decides
     * which is returned.
     */
    public static String getMimeTypeByMessageId(long messageId, boolean isGlobalMail, ContentResolver cr) {
        if (messageId <= 0 || cr == null) {
            Logger.error("ExchangeUtil", "getMimeTypeByMessageId error: parameter is null.");
            return null;
        }

        String mimeType = null;
        Cursor cur = null;
        try {
            cur = cr.query(MailProviderContract.parts,
                           new String[] {"_mimetype"},
                           "_message = ? AND _filename = '' AND (_mimetype = 'text/html' OR _mimetype = 'text/plain')",
                           new String[] {Long.toString(messageId)}, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    mimeType = cur.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return mimeType;
    }
}
