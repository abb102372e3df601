package com.htc.android.mail.server;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.CharsetUtil;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.CountSizeOutputStream;
import com.htc.android.mail.PartMode;
import com.htc.android.mail.R;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.huxservice.HUXUTIL.SncTag;
import com.htc.android.mail.huxservice.HuxProvController;
import com.htc.android.mail.imap.response.ImapBufferedBody;
import com.htc.android.mail.imap.response.ImapFetchFlags;
import com.htc.android.mail.imap.response.ImapResponseParser;
import com.htc.android.mail.imap.response.ImapValue;
import com.htc.android.mail.imap.response.ParsedResponses;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ListResult;
import com.htc.android.mail.util.SortedLongBooleanMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Overrides ImapServer hooks (search commands, APPEND flag strings, request queries, header fields
 * and account routing) so that inherited sync code uses this server's keyword and header filters.
 * Every server exchange goes through the inherited issueCommand, whose returned tag is handed to
 * readResponses to collect the reply.
 */
public class HuxServer extends ImapServer {

    /**
     * Size-counting stream kept from the measuring pass of fetchMessageParts. The sending pass
     * calls nextSize on it once for the APPEND command and once per URL attachment, matching the
     * places where the measuring pass committed sizes.
     */
    private CountSizeOutputStream mimeBuilder = null;
    /**
     * Non-null only while syncAllRequest runs, since its finally block clears it. startSession
     * hands the current value to HttpConnectionCloser together with the socket and both streams.
     */
    private HttpClient httpClient = null;
    /**
     * Mirror of the local tag table used to queue tag inserts and renames. load must run before
     * queueTagChange, which does nothing while the cache is unloaded; each load also resets the
     * set of tag ids already queued.
     */
    private TagCache tagCache = new TagCache();
    /**
     * Raised by accountFromHeader when a fetched header names no known account. syncMailbox clears
     * it after doSync, whether doSync succeeds or throws, and requests an account sync unless the
     * account-sync flag is set.
     */
    private boolean accountMissing = false;

    public HuxServer(Context context, com.htc.android.mail.Account account) {
        super(context, account);
    }

    /**
     * Passes the phone number and default account name to the inherited folder call, then replaces
     * fetchFlags. They are marked visible only when the server advertises QRESYNC, and doSync
     * treats a visible fetchFlags as the sign that QRESYNC sync may be used.
     */
    @Override
    protected void initSession() {
        folder(Account.getPhoneNumber(mContext), Account.getDefaultAccountName(mContext), true);
        fetchFlags = new ImapFetchFlags();
        if (hasCapability("QRESYNC"))
            fetchFlags.setVisible(true);
    }

    /**
     * Returns the search keys that pick a folder's messages by keyword. Type Integer.MAX_VALUE
     * excludes both vSent and vDraft, 2147483644 requires vDraft and 2147483645 requires vSent.
     * Any other type yields an empty string, which callers test for so they can leave the keyword
     * part out of the command.
     */
    private String buildKeywordFilter(Mailbox folder) {
        String filter = "";
        if (folder.getType() == Integer.MAX_VALUE) {
            filter = "NOT (KEYWORD vSent) NOT (KEYWORD vDraft)";
        } else if (folder.getType() == 2147483644) {
            filter = "KEYWORD vDraft";
        } else if (folder.getType() == 2147483645) {
            filter = "KEYWORD vSent";
        }
        return filter;
    }

    /**
     * Builds the parenthesized flag list for APPEND from the cursor's current row and the folder
     * type, so the cursor must already sit on a row. For example, a read row in a type 2147483645
     * folder gives "(\Seen vSent)", and an unread row in a type with no keyword gives "()".
     */
    @Override
    protected String flagsString(Mailbox folder, Cursor cursor) {
        String flagString;
        // Only a _read value of exactly 1 counts as seen; any other value, including 0, leaves
        // \Seen out.
        boolean seen = cursor.getInt(cursor.getColumnIndexOrThrow("_read")) == 1;
        if (seen) {
            if (folder.getType() == 2147483645)
                flagString = "(\\Seen vSent)";
            else if (folder.getType() == 2147483644)
                flagString = "(\\Seen vDraft)";
            else
                flagString = "(\\Seen)";
        } else {
            if (folder.getType() == 2147483645)
                flagString = "(vSent)";
            else if (folder.getType() == 2147483644)
                flagString = "(vDraft)";
            else
                flagString = "()";
        }
        return flagString;
    }

    /**
     * Writes three headers: message type email, source id from the account provider, and source
     * user from the account address. Every search in this class filters on the email message-type
     * header, so these searches match a message only when it carries that header.
     */
    @Override
    protected void addVzwHeaders() {
        writeLine("X-VZW-MESSAGE-TYPE: email");
        writeLine("X-VZW-SOURCEID: " + mAccount.getProvider());
        writeLine("X-VZW-SOURCE-USER: " + mAccount.getEmailAddress());
    }

    /**
     * Lists every server UID in the folder that has the email message-type header and is not
     * DELETED, narrowed by the folder's keyword filter when there is one. For a type 2147483644
     * folder the command reads UID SEARCH UID 1:* KEYWORD vDraft HEADER ... NOT DELETED.
     * processSEARCHNOTDELETED turns the tagged reply into the UID list.
     */
    @Override
    protected List<String> searchAllUids(Mailbox folder, boolean noCache) {
        prepareMailbox(folder);
        List<String> result;
        String baseFilter = "DELETED";
        String keywordFilter = buildKeywordFilter(folder);
        String command = "";

        if (!"".equals(keywordFilter)) {
            command = String.format(Locale.US, "UID SEARCH UID 1:* %s HEADER X-VZW-MESSAGE-TYPE email NOT %s", keywordFilter, baseFilter);
        } else {
            command = String.format(Locale.US, "UID SEARCH UID 1:* HEADER X-VZW-MESSAGE-TYPE email NOT %s", baseFilter);
        }
        String key = issueCommand(command);
        result = processSEARCHNOTDELETED(readResponses(key));
        return result;
    }

    /**
     * Sets windowStart, the earliest _date that doSync keeps, to the start of the GMT day lying
     * the configured number of fetch days before now. It must run before searchNewMail,
     * updateLatestNumMailStatus and the out-of-window delete in doSync, because all of them read
     * windowStart.
     */
    private void updateSinceWindow() {
        // -1 fetch days means no date limit, so the window starts at the epoch.
        if (mAccount.getFetchMailDays(mContext) == -1) {
            windowStart = 0;
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // The long literals keep the product in long arithmetic, so large day counts cannot
        // overflow int. For example, 7 days gives 7 × 86,400 × 1,000 = 604,800,000 ms.
        windowStart = System.currentTimeMillis() - 86400L
                * mAccount.getFetchMailDays(mContext) * 1000L;
        TimeZone tz = new SimpleTimeZone(0, "GMT");
        calendar.setTimeZone(tz);
        calendar.setTimeInMillis(windowStart);
        // Clearing hour, minute and second in the GMT calendar moves the start back to the
        // beginning of that GMT day. This matches the day precision of the IMAP SINCE key later
        // built from windowStart.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        windowStart = calendar.getTimeInMillis();
    }

    /**
     * Finds UIDs newer than a base UID and returns them through pendingUids, or returns null when
     * uidState shows nothing above the base. The base depends on account state: 0 on the first
     * call after the account is enabled, one below the smallest local UID while the
     * default-account flag is set without the account-sync flag, and otherwise the highest synced
     * local UID. The search is limited to the email header, the folder keyword and, unless fetch
     * days is -1, the date window in windowStart.
     */
    @Override
    protected ArrayList<String> searchNewMail(Mailbox folder) {
        ArrayList<String> result = null;
        prepareMailbox(folder);

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("HUXServer", "days: " + String.valueOf(mAccount.getFetchMailDays(mContext)));
        }

        long maxUid = 0;
        // The enabled flag is cleared right here, so only the first search after enabling starts
        // from UID 1; later calls fall into one of the other branches.
        boolean initAccount = mAccount.isAccountEnabled(mContext);
        if (initAccount) {
            mAccount.setAccountEnabled(mContext, false);
        } else if (!Account.isAccountSyncFlag(mContext) &&
                Account.isDefaultAccountFlag(mContext)) {
            // getMinUid returns 0 when there are no local rows, so the decrement is skipped and
            // the search starts at 1 rather than 0. With a smallest local UID of 120, maxUid
            // becomes 119 and the search runs from UID 120, covering the local mail again.
            maxUid = getMinUid(folder);
            if (maxUid > 0)
                --maxUid;
        } else {
            maxUid = getMaxSyncedUid();
        }

        // uidNext is the UID the server will assign next. When it equals maxUid + 1, as with
        // uidNext 501 and maxUid 500, no message above the base can exist and the search is
        // skipped.
        if (uidState != null) {
            if (DebugFlags.debugLog) {
                Logger.debug("HUXServer", "next uid: " + uidState.uidNext + ", maxUid: " + maxUid);
            }
            // uidnext is one greater than maxUid
            if (uidState.uidNext == maxUid + 1) {
                // The method returns null here rather than an empty list. fetchResponses maps null
                // to an empty list, and applyQresyncResult checks newMailList for null before
                // using it.
                return null;
            }
        }
        // With fetch days -1 no SINCE key is added, so the search covers every UID above the base
        // regardless of date.
        if (mAccount.getFetchMailDays(mContext) != -1) {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = new SimpleTimeZone(0, "GMT");
            calendar.setTimeZone(tz);
            calendar.setTimeInMillis(windowStart);
            Date since = calendar.getTime();

            // SINCE takes a day, an English month abbreviation and a four-digit year;
            // Locale.ENGLISH keeps the month name independent of the device language.
            SimpleDateFormat df = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
            String sinceDate = df.format(since);

            String keywordFilter = buildKeywordFilter(folder);
            if (!"".equals(keywordFilter))
                issueCommand(String.format(Locale.US,
                        "UID SEARCH UID %d:* SINCE %s %s HEADER X-VZW-MESSAGE-TYPE email NOT DELETED", maxUid + 1,
                        sinceDate, keywordFilter));
            else
                issueCommand(String.format(Locale.US,
                        "UID SEARCH UID %d:* SINCE %s HEADER X-VZW-MESSAGE-TYPE email NOT DELETED", maxUid + 1,
                        sinceDate));
        } else  {
            String keywordFilter = buildKeywordFilter(folder);
            if (!"".equals(keywordFilter))
                issueCommand(String.format(Locale.US,
                        "UID SEARCH UID %d:* %s HEADER X-VZW-MESSAGE-TYPE email NOT DELETED", maxUid + 1,
                        keywordFilter));
            else
                issueCommand(String.format(Locale.US,
                        "UID SEARCH UID %d:* HEADER X-VZW-MESSAGE-TYPE email NOT DELETED", maxUid + 1));
        }
        result = pendingUids();
        return result;
    }

    /**
     * Returns the smallest absolute UID among local messages in all mailboxes listed for this
     * folder under protocol 6; abs() makes the sign of a stored UID irrelevant. It returns 0 when
     * the query yields no cursor or no row, and callers treat 0 as an empty folder.
     */
    private long getMinUid(Mailbox folder) {
        Cursor c = null;
        long result = 0;
        ContentResolver cr = mContext.getContentResolver();
        String mailboxList = DeviceUtils.mailboxIdList(mContext, folder, 6);
        String where = String.format(Locale.US, "_mailboxId IN (%s)", mailboxList);
        c = cr.query(MailProviderContract.messages, new String[] {"min(abs(_uid)) as minUid"}, where, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getLong(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Reads the numMail local messages with the largest absolute UIDs and fills uidMap with each
     * raw _uid string mapped to its row _id. It returns the UID of the last row read, which is the
     * smallest of them. With local UIDs 1 to 250 and numMail 100, it reads 250 down to 151 and
     * returns 151. With no rows it returns 1, so a range built from it starts at the first UID.
     */
    private long getMinUidInLatest(Mailbox folder, int numMail, HashMap<String, Long> uidMap) {
        String uid = null;
        Cursor c = null;
        long result = 1;
        if (DebugFlags.debugLog) {
            Logger.debug("HUXServer", "getMinUidInLatestNumMail: " + numMail);
        }
        ContentResolver cr = mContext.getContentResolver();
        String mailboxList = DeviceUtils.mailboxIdList(mContext, folder, 6);
        String where = String.format(Locale.US, "_mailboxId IN (%s)", mailboxList);
        // LIMIT is appended to the sort-order argument, so only numMail rows come back, highest
        // absolute UID first.
        c = cr.query(MailProviderContract.messages, new String[] {
                "_id",
                "_uid"
        }, where, null, "abs(_uid) DESC LIMIT " + numMail);

        if (c != null) {
            while (c.moveToNext()) {
                long msgid = c.getLong(0);
                uid = c.getString(1);
                if (uidMap != null) {
                    uidMap.put(uid, msgid);
                }
            }
            // After the loop, uid holds the last row's value. It stays null when the cursor is
            // empty, leaving the default result of 1.
            if (uid != null) {
                result = Long.parseLong(uid);
            }
            c.close();
        }

        return result;
    }

    /**
     * Returns the highest absolute UID among local rows marked _sync = 1 in the mailboxes listed
     * for mMailbox, or 0 when there are none. It reads the mMailbox field rather than a parameter,
     * so the result reflects whichever folder was last set on this server. doSync marks server
     * rows synced at its end, so this value grows with each completed sync.
     */
    @Override
    protected long getMaxSyncedUid() {
        Cursor c = null;
        long result = 0;
        ContentResolver cr = mContext.getContentResolver();
        String mailboxList = DeviceUtils.mailboxIdList(mContext, mMailbox, 6);
        String where = String.format(Locale.US, "_mailboxId IN (%s) AND _sync = 1", mailboxList);
        c = cr.query(MailProviderContract.messages, new String[] {"max(abs(_uid)) as maxUid"}, where, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                long maxUid = c.getLong(0);
                result = maxUid;
            }
            c.close();
        }
        return result;
    }

    /**
     * Refreshes read state for server UIDs from the smallest local UID upward. UNSEEN results are
     * applied with true and SEEN results with false through applyFlags, matching how
     * applyQresyncResult passes its unread and read lists. Only numeric UIDs are kept. An
     * IOException from the exchange is logged, and the rest of the refresh is skipped.
     */
    @Override
    protected void syncSeenState(Mailbox folder) {
        String command;
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        try {
            String mailboxList = DeviceUtils.mailboxIdList(mContext, folder, 6);
            String where = String.format(Locale.US, "_mailboxId IN (%s)", mailboxList);
            c = cr.query(MailProviderContract.messages, new String[] {"min(abs(_uid)) as _minuid"},
                    where, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    String minUid = String.valueOf(c.getLong(c.getColumnIndexOrThrow("_minuid")));
                    // An empty folder gives 0 from min(), but UID ranges start at 1. So 0 becomes
                    // 1, and the searches cover the whole server folder.
                    if (minUid == null || "0".equals(minUid)) {
                        minUid = "1";
                    }
                    // unread first
                    String keywordFilter = buildKeywordFilter(folder);
                    List<String> flagList = null;

                    if (!"".equals(keywordFilter))
                        command = String
                                .format(Locale.US,
                                        "UID SEARCH UID %s:* %s HEADER X-VZW-MESSAGE-TYPE email UNSEEN", minUid, keywordFilter);
                    else
                        command = String.format(Locale.US,
                                "UID SEARCH UID %s:* HEADER X-VZW-MESSAGE-TYPE email UNSEEN", minUid);
                    String key = issueCommand(command);

                    // parseUidList reads the tagged reply, and numericUids drops non-digit tokens
                    // before any flag is written.
                    flagList = numericUids(parseUidList(readResponses(key)));
                    if (flagList != null && flagList.size() > 0) {
                        applyFlags(folder, flagList, true);
                    }
                    // read
                    flagList = null;
                    if (!"".equals(keywordFilter))
                        command = String
                                .format(Locale.US,
                                        "UID SEARCH UID %s:* %s HEADER X-VZW-MESSAGE-TYPE email SEEN", minUid, keywordFilter);
                    else
                        command = String.format(Locale.US,
                                "UID SEARCH UID %s:* HEADER X-VZW-MESSAGE-TYPE email SEEN", minUid);
                    key = issueCommand(command);
                    command = String.format(Locale.US, "UID SEARCH UID %s:* SEEN", minUid);
                    key = issueCommand(command);
                    flagList = numericUids(parseUidList(readResponses(key)));
                    if (flagList != null && flagList.size() > 0) {
                        applyFlags(folder, flagList, false);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("HUXServer", "timeout", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Uploads local message msgid to the server folder in place of draft draftid. It returns the
     * new UID with the result of fetchPart for it, or null on failure. If the message's _messageid
     * already matches a server message, that UID is reused with no upload. Otherwise the draft's
     * server copy is deleted first, and a null from that delete aborts. The body then goes out as
     * APPEND with CATENATE, so attachments known only by a server URL are referenced rather than
     * uploaded.
     */
    @Override
    public String[] fetchMessageParts(Mailbox folder, long msgid, long draftid) throws UnsupportedEncodingException {
        ensureConnected();
        // startSession sets socketState to 1 after closing the connection. Seeing 1 here means
        // initSession must run again before any command is sent.
        if (socketState == 1) {
            initSession();
        }
        String[] result = null;
        Cursor c = null;
        Cursor f = null;
        Cursor p = null;
        Cursor t = null;
        Cursor v = null;
        Cursor q = null;
        try {
            String selection = null;
            c = mContext.getContentResolver().query(
                    Uri.parse(MailProviderContract.messages + "/" + msgid), null, selection, null, null);
            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    f = mContext.getContentResolver().query(
                            Uri.parse(MailProviderContract.messages + "/" + draftid), null, null, null, null);
                    if (f.getCount() > 0) {
                        if (f.moveToNext()) {
                            String oldMsgid = c.getString(c.getColumnIndexOrThrow("_messageid"));
                            // findExistingUid is given the row's _messageid. A non-null result
                            // means the server already holds the message, so only the part is
                            // fetched.
                            String oldUid = findExistingUid(folder, msgid, oldMsgid, false, null);
                            if (oldUid != null) {
                                return new String[] {
                                        oldUid, fetchPart(folder, oldUid)
                                };
                            }
                            // The draft's own mailbox decides where the old server copy is
                            // deleted. A draft whose mailbox id is unknown to the account stops
                            // the upload with null.
                            long mailboxId = f.getLong(f.getColumnIndexOrThrow("_mailboxId"));
                            Mailbox mailbox = mAccount.getMailboxById(mailboxId);
                            if (mailbox == null) {
                                return null;
                            }
                            String oldMailboxUid = f.getString(f.getColumnIndexOrThrow("_uid"));
                            oldUid = deleteRemoteMessage(mailbox, oldMailboxUid, draftid);

                            if (oldUid == null) {
                                return null;
                            }
                            // The flag list is read while c still sits on its row, before the
                            // rewind below. For example, a read row with a type 2147483645 target
                            // folder yields "(\Seen vSent)" for the APPEND.
                            String command = flagsString(folder, c);
                            // Rewinds c. writeMessageHeaders moves it to the first row itself, so
                            // each of the two passes reads the same row.
                            c.moveToPosition(-1);

                            // Body text comes from the unnamed text/plain and text/html rows.
                            // Named rows are attachments, split into regular ones (v) and inline
                            // ones with a local path (q); whether v and q are empty decides
                            // whether mixed and related levels are written.
                            String where = String.format(Locale.US,
                                    "_message = %d AND _filename='' AND _mimetype='text/plain'", msgid);
                            p = mContext.getContentResolver().query(MailProviderContract.parts, null, where,
                                    null, null);
                            where = String.format(Locale.US,
                                    "_message = %d AND _filename='' AND _mimetype='text/html'", msgid);
                            t = mContext.getContentResolver().query(MailProviderContract.parts, null, where,
                                    null, null);
                            where = String.format(Locale.US, "_message = %d AND _filename<>''"
                                    + " AND _contenttype = %d", msgid, AttachmentType.TYPE_ATTACHMENT);
                            v = mContext.getContentResolver().query(MailProviderContract.parts,
                                    new String[] {
                                            "_filename", "_filepath", "_mimetype",
                                            "_contenttype", "_cid", "_filereference"
                                    }, where, null, null);
                            where = String.format(Locale.US, "_message = %d AND _filename<>''"
                                    + " AND _filepath<>''" + " AND _contenttype = %d", msgid,
                                    AttachmentType.TYPE_INLINE);
                            q = mContext.getContentResolver().query(MailProviderContract.parts,
                                    new String[] {
                                            "_filename", "_filepath", "_mimetype",
                                            "_contenttype", "_cid"
                                    }, where, null, null);
                            // The message body is produced twice. The first pass runs with
                            // countOutStream set and only records the literal sizes. The second pass,
                            // with countOutStream null, streams the bytes after each literal size has
                            // been announced. Both passes must write exactly the same bytes, or
                            // the announced sizes will not match the data.
                            StringBuilder headers = new StringBuilder();

                            // first pass only measures the literal sizes, the second one sends the data
                            countOutStream = new CountSizeOutputStream();
                            // endSegment("") ends the measuring pass. The stream then moves to
                            // mimeBuilder and countOutStream is cleared, so the next
                            // writeMessageHeaders call sends bytes and writeAttachment takes its
                            // sending branch instead of committing sizes.
                            writeMessageHeaders(headers, c, p, t, v, q, msgid);
                            countOutStream.endSegment("");
                            mimeBuilder = countOutStream;
                            countOutStream = null;

                            // The first literal size comes from mimeBuilder.nextSize. For example,
                            // APPEND "INBOX" (\Seen) CATENATE (TEXT {1834} announces 1,834 bytes,
                            // and the server expects exactly that many bytes before the next
                            // CATENATE item.
                            command = String.format(Locale.US, "APPEND \"%s\" %s CATENATE (TEXT {%s}", folder
                                    .getServerName(), command, mimeBuilder.nextSize());
                            String key = issueCommand(command);
                            flushLiteral();
                            writeMessageHeaders(headers, c, p, t, v, q, msgid);
                            // The closing parenthesis ends the CATENATE list opened in the APPEND
                            // command.
                            writeLine(")");
                            List<ImapString> responses = readResponses(key);
                            // The last line of the reply is the tagged completion. Anything other
                            // than the command tag followed by OK ends the upload with null.
                            String response = responses.get(responses.size() - 1).toString();
                            if (!response.startsWith(key + " OK")) {
                                return null;
                            }
                            // The UID is taken from the fifth space-separated token of the tagged
                            // OK line, with its trailing bracket dropped. For "A12 OK [APPENDUID
                            // 38505 3955] APPEND completed", the tokens are A12, OK, [APPENDUID,
                            // 38505 and 3955], giving UID 3955. A plain "A12 OK done" has only
                            // three tokens and returns null.
                            String[] rsp = response.split(" ");
                            if (rsp.length < 5) {
                                Logger.debug("HUXServer", "response: " + response);
                                return null;
                            }
                            ContentValues values = new ContentValues();
                            values.put("_local", "0");
                            // parse new UID and update database
                            String newUid = rsp[4].substring(0, rsp[4].length() - 1);
                            values.put("_uid", newUid);
                            where = String.format(Locale.US, "_id = '%d'", msgid);
                            // Setting _local to 0 and storing the new _uid ties the local row to
                            // its server copy. doSync later marks such rows _sync = 1, because it
                            // updates every row with _local 0 that is still unsynced.
                            mContext.getContentResolver().update(MailProviderContract.noNotifyMessages, values, where, null);

                            return new String[] {
                                    newUid, fetchPart(folder, newUid)
                            };
                        }
                    }
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (f != null && !f.isClosed()) {
                f.close();
            }
            if (t != null && !t.isClosed()) {
                t.close();
            }
            if (v != null && !v.isClosed()) {
                v.close();
            }
            if (p != null && !p.isClosed()) {
                p.close();
            }
            if (q != null && !q.isClosed()) {
                q.close();
            }
        }
        return result;
    }

    /**
     * Writes the message headers from row c and then the body through writeMultipart, so one call
     * produces the whole MIME text. It moves c to the first row itself, which lets
     * fetchMessageParts call it once per pass. To and Cc are written only when non-empty. The
     * multipart layout depends on whether regular (v) or inline (q) attachment rows exist; the
     * parameter f carries the plain-text part rows.
     */
    private void writeMessageHeaders(StringBuilder headers, Cursor c, Cursor f, Cursor t, Cursor v, Cursor q, long msgid)
            throws UnsupportedEncodingException {
        if (c.getCount() >= 1 && c.moveToFirst()) {
            String to = c.getString(c.getColumnIndexOrThrow("_to"));
            String cc = c.getString(c.getColumnIndexOrThrow("_cc"));
            String from = c.getString(c.getColumnIndexOrThrow("_from"));
            String fromEmail = c.getString(c.getColumnIndexOrThrow("_fromEmail"));
            Long date = c.getLong(c.getColumnIndexOrThrow("_date"));
            String subject = c.getString(c.getColumnIndexOrThrow("_subject"));
            String messageid = c.getString(c.getColumnIndexOrThrow("_messageid"));
            int importance = c.getInt(c.getColumnIndexOrThrow("_importance"));

            if (from != null) {
                // needsEncoding on the UTF-8 bytes decides the form. A name that needs no encoding
                // is quoted with its quotes escaped; otherwise it becomes an encoded word inside
                // the quotes.
                if (CharsetUtil.needsEncoding(from.getBytes("utf-8"))) {
                    writeLine("From: \"" +
                            SmtpServer.encodeWord(from) + "\" <" +
                            fromEmail + ">");
                } else {
                    writeLine("From: \"" +
                            SmtpServer.escapeQuotes(from) + "\" <" +
                            fromEmail + ">");
                }
            }

            writeLine("Subject: " + SmtpServer.foldEncodedHeader(subject));

            if (to != null && !to.equals("")) {
                writeLine("To: " + SmtpServer.formatAddressList(to));
            }
            if (cc != null && !cc.equals("")) {
                writeLine("Cc: " + SmtpServer.formatAddressList(cc));
            }
            if (date != null) {
                writeLine("Date: " + SmtpServer.dateFormat.format(new Date(date)));
            }
            if (messageid != null && !messageid.equals("")) {
                writeLine("Message-ID: <" + messageid + ">");
            }
            setImportance(importance);
            writeLine("MIME-Version: 1.0");

            // flags collects mixedType when regular attachments exist and relatedType when inline
            // attachments exist. The bits are then turned back into the two booleans passed to
            // writeMultipart.
            int flags = 0;
            if (v.getCount() > 0)
                flags |= mixedType;
            if (q.getCount() > 0)
                flags |= relatedType;

            writeMultipart(headers, msgid, c, f, t, v, q, PartMode.ALTERNATIVE, (flags &
                    relatedType) != 0, (flags & mixedType) != 0);
        }
    }

    /**
     * Writes the body as nested multiparts: mixed outermost when there are regular attachments,
     * related inside it when there are inline ones, and alternative innermost for the plain and
     * HTML text. Each level opens with its Content-Type and first delimiter, and the levels close
     * in reverse order. Boundaries come from randomBoundary with a counter assigned in the order
     * alternative, related, mixed, so with all three present they get 0, 1 and 2.
     */
    private void writeMultipart(StringBuilder headers, Long messageId, Cursor c, Cursor f, Cursor t, Cursor v, Cursor q,
            boolean multiAlternative, boolean has_related, boolean has_attach)
            throws UnsupportedEncodingException {
        String boundary_alter = "";
        String boundary_related = "";
        String boundary = "";

        int boundaryCounter = 0;

        if (multiAlternative && "".equals(boundary_alter)) {
            boundary_alter = CharsetUtil.randomBoundary(boundaryCounter);
            boundaryCounter++;
        }

        if (has_related && "".equals(boundary_related)) {
            boundary_related = CharsetUtil.randomBoundary(boundaryCounter);
            boundaryCounter++;
        }

        if (has_attach && "".equals(boundary)) {
            boundary = CharsetUtil.randomBoundary(boundaryCounter);
            boundaryCounter++;
        }

        if (has_attach) {
            writeLine("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary + "\"");
            writeLine("");
            writeLine("--" + boundary);
        }

        if (has_related) {
            writeLine("Content-Type: multipart/related;\r\n\tboundary=\"" + boundary_related + "\"");
            writeLine("");
            writeLine("--" + boundary_related);
        }

        if (multiAlternative) {
            writeLine("Content-Type: multipart/alternative;\r\n\tboundary=\"" + boundary_alter + "\"");
            writeLine("");
            writeLine("--" + boundary_alter);

        }
        String html = null;
        String plain = null;
        String htmlBody = "";
        String plainBody = "";

        if (t.getCount() > 0 && t.moveToFirst()) {
            html = t.getString(t.getColumnIndexOrThrow("_text"));
        }
        if (f.getCount() > 0 && f.moveToFirst()) {
            plain = f.getString(f.getColumnIndexOrThrow("_text"));
        }

        // splitMailBody returns the plain and HTML bodies. Any other result leaves both as empty
        // strings, so both text parts are still written, only empty.
        String[] plainAndHtml = SmtpServer.splitMailBody(plain, html);
        if (plainAndHtml != null && plainAndHtml.length == 2) {
            plainBody = plainAndHtml[0];
            htmlBody = plainAndHtml[1];
        }

        writeTextPart(false, plainBody);

        if (multiAlternative) {
            writeLine("");
            writeLine("--" + boundary_alter);
        }

        writeTextPart(true, htmlBody);
        writeLine("");
        writeLine("--" + boundary_alter + "--");

        // Inline parts go inside the related level, after the alternative block closes and before
        // the related closing delimiter.
        if (has_related) {
            writeAttachmentsRelated(q, boundary_related);
            writeLine("");
            writeLine("--" + boundary_related + "--");
            writeLine("");
        }
        if (has_attach) {
            // Rewinding v makes each of the two passes walk every attachment row from the first.
            v.moveToPosition(-1);
            while (v.moveToNext()) {
                String filename = v.getString(v.getColumnIndexOrThrow("_filename"));
                String filepath = v.getString(v.getColumnIndexOrThrow("_filepath"));
                String content_type = v.getString(v.getColumnIndexOrThrow("_mimetype"));
                String fileUrl = v.getString(v.getColumnIndexOrThrow("_filereference"));

                // A non-empty file path requires that the file exist; only an empty path falls
                // back to the URL reference. So a row whose path points to a deleted file is
                // skipped even if it has a URL, while a row with no path but a URL is sent as a
                // URL part.
                if (filepath != null && !"".equals(filepath) ? new File(filepath).exists()
                        : fileUrl != null && !"".equals(fileUrl)) {
                    writeLine("");
                    writeLine("--" + boundary);
                    writeAttachment(filepath, filename, content_type, fileUrl);
                }
            }
            writeLine("");
            writeLine("--" + boundary + "--");
        }

        // Only the measuring pass has a countOutStream. It records the size of the last text segment
        // here.
        if (countOutStream != null) {
            countOutStream.commitSize();
        }
    }

    // writes a text part, base64-encoded in utf-8 when the text needs encoding
    private void writeTextPart(boolean bHtml, String html) throws UnsupportedEncodingException {

        // The parameter carries either body, selected by bHtml. Text that needs encoding goes out
        // as UTF-8 base64 with CRLF line breaks; reading the base64 output as ISO8859-1 maps each
        // byte to one character and loses nothing, because that output is plain ASCII. All other
        // text is labelled ISO-8859-1 and sent as 7bit.
        if (CharsetUtil.needsEncoding(html.getBytes("utf-8"))) {
            if (bHtml)
                writeLine("Content-Type: text/html;\r\n\tcharset=utf-8");
            else
                writeLine("Content-Type: text/plain;\r\n\tcharset=utf-8");
            writeLine("Content-Transfer-Encoding: base64");
            writeLine("Content-Disposition: inline");
            writeLine("");
            writeLine(new String(Base64.encode(html.getBytes("utf-8"), Base64.CRLF), "ISO8859-1"));
            return;
        } else {
            if (bHtml)
                writeLine("Content-Type: text/html;\r\n\tcharset=ISO-8859-1");
            else
                writeLine("Content-Type: text/plain;\r\n\tcharset=ISO-8859-1");
            writeLine("Content-Transfer-Encoding: 7bit");
            writeLine("Content-Disposition: inline");
            writeLine("");

            writeLine(html);
        }
    }

    /**
     * Writes one attachment part and returns true only when a local file was read to the end. A
     * non-empty path sends the file base64-encoded. Otherwise a non-empty URL produces headers and
     * a CATENATE URL reference, and that branch leaves the result false. The filename becomes an
     * encoded word when it has characters that need encoding. A missing file returns false before
     * any header is written.
     */
    private boolean writeAttachment(String path, String filename, String content_type, String fileUrl) {
        boolean success = false;
        if ((path != null && !"".equals(path))) {
            File file = new File(path);

            success = true;

            FileInputStream in = null;

            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();

                return false;
            }

            try {
                if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {
                    writeLine("Content-Type: " + content_type + ";\r\n\tname=\"" +
                            SmtpServer.encodeWord(filename) + "\"");
                } else {
                    writeLine("Content-Type: " + content_type + ";\r\n\tname=\"" + filename + "\"");
                }
                writeLine("Content-Transfer-Encoding: base64");

                if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {
                    writeLine("Content-Disposition: attachment;\r\n\tfilename=\"" +
                            SmtpServer.encodeWord(filename) + "\"");
                } else {
                    writeLine("Content-Disposition: attachment;\r\n\tfilename=\"" + filename + "\"");
                }

                writeLine("");

                // The file is read in blocks of ONETIME_ENCODE_SIZE bytes, and each block is
                // base64-encoded with CRLF line breaks on its own. A short final read is copied
                // into an array of exactly n bytes, so bytes left in the buffer from the previous
                // block are not encoded.
                byte[] buffer = new byte[ONETIME_ENCODE_SIZE];
                int n;

                int count = 0;
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                    if (n == buffer.length) {
                        writeBytes(Base64.encode(buffer, Base64.CRLF));
                    } else {
                        byte[] tmp = new byte[n];
                        System.arraycopy(buffer, 0, tmp, 0, n);
                        writeBytes(Base64.encode(tmp, Base64.CRLF));
                    }

                    count++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("HUXServer", "catch io exception", e);
                success = false;
            } catch (java.lang.OutOfMemoryError e) {
                // An OutOfMemoryError while encoding shows the too_large_file text as a long toast
                // and makes the result false. The file stream is still closed in finally.
                Toast.makeText(mContext, mContext.getText(R.string.too_large_file), Toast.LENGTH_LONG).show();
                success = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (fileUrl != null && !"".equals(fileUrl)) {
            success = false;
            try {
                if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {
                    filename = SmtpServer.encodeWord(filename);
                }

                writeLine("Content-Type: " + content_type + ";\r\n\tname=\"" + filename + "\"");

                writeLine("Content-Disposition: attachment;\r\n\tfilename=\"" + filename + "\"");
                writeLine("");
                // In the sending pass, this line follows the current TEXT literal, references the
                // attachment by URL and opens the next TEXT literal with the next measured size.
                // In the measuring pass, commitSize records the size of that same literal. The two
                // passes therefore split the body at the same places.
                if (countOutStream == null) {
                    writeLine(" URL \"" + fileUrl + "\" TEXT {" + mimeBuilder.nextSize() + "}");
                    flushLiteral();
                } else
                    countOutStream.commitSize();
            } catch (IOException e) {
                Log.e("HUXServer", "catch io exception", e);
            }
        }

        return success;
    }

    /**
     * Tells whether a message's flags place it in this folder. Type 2147483644 needs vDraft, type
     * 2147483645 needs vSent, and any other type needs neither. For instance, flags "(\Seen
     * vSent)" reported while syncing a type Integer.MAX_VALUE folder return false, and
     * applyQresyncResult skips that entry.
     */
    private boolean isDuplicateCount(Mailbox folder, String flagString) {
        switch (folder.getType()) {
            case 2147483644:
                return flagString.contains("vDraft");
            case 2147483645:
                return flagString.contains("vSent");
            default:
                return !flagString.contains("vDraft") && !flagString.contains("vSent");
        }
    }

    /**
     * Applies a parsed QRESYNC select result in three steps. FETCH entries update read state, UIDs
     * above the highest synced local UID are fetched as new mail, and UIDs in the container's
     * search result are deleted locally. It returns false for a null container, and true when the
     * response list was non-empty or rows were deleted. The container is released, and the enabled
     * flag cleared, in finally.
     */
    private boolean applyQresyncResult(Mailbox folder, ParsedResponses resultContainer) {
        if (resultContainer == null)
            return false;

        boolean result = false;
        ArrayList<String> readList = new ArrayList<String>();
        ArrayList<String> unreadList = new ArrayList<String>();
        List<String> newMailList = new ArrayList<String>();

        boolean initAccount = false;
        boolean initSyncFlag = false;
        try {

            // On the first sync after enabling, or while the default-account flag is set without
            // the account-sync flag, new mail comes from searchNewMail. In that case initSyncFlag
            // stops the loop below from adding UIDs a second time.
            if (mAccount.isAccountEnabled(mContext)) {
                initAccount = true;
                initSyncFlag = true;
                newMailList = searchNewMail(folder);
            } else if (!Account.isAccountSyncFlag(mContext) &&
                    Account.isDefaultAccountFlag(mContext)) {
                initAccount = false;
                initSyncFlag = true;
                newMailList = searchNewMail(folder);
            }

            ArrayList<HashMap<String, ImapValue>> responses = resultContainer.getResponses();
            if (responses.size() > 0) {
                // latestUidLocal is read once, before the loop. When it is 500, a FETCH entry with
                // UID 503 counts as new mail, while one with UID 480 only has its read state
                // updated.
                long latestUidLocal = getMaxSyncedUid();
                for (HashMap<String, ImapValue> imapValue : responses) {
                    ImapValue uids = imapValue.get("UID");
                    if (uids == null) {
                        continue;
                    }
                    String uid = "";
                    ImapString str = uids.getSource();
                    if (str != null) {
                        uid = str.toString();
                    } else {
                        if (DebugFlags.debugLog) {
                            Logger.info("HUXServer", "updateMailStatusWithQresync: uid is Empty");
                        }
                    }

                    ImapValue imapValues = imapValue.get("FLAGS");
                    if (imapValues != null) {
                        ImapString istr = imapValues.getSource();
                        String resultTokens = "";
                        if (istr != null) {
                            resultTokens = istr.toString();
                        } else {
                            if (DebugFlags.debugLog) {
                                Logger.info("HUXServer", "updateMailStatusWithQresync: flags is Empty");
                            }
                        }

                        // Entries whose keywords belong to another folder are skipped before the
                        // numeric check, so they change neither read state nor the new-mail list.
                        if(isDuplicateCount(folder,resultTokens)==false){
                            continue;
                        }

                        if (!isNumericUid(uid)) {
                            continue;
                        }

                        if (resultTokens.contains("\\Seen")) {
                            readList.add(uid);
                        } else {
                            unreadList.add(uid);
                        }

                        if (!initSyncFlag && Long.parseLong(uid) > latestUidLocal) {
                            newMailList.add(uid);
                        }
                    }
                }

                // Read UIDs are applied with false and unread UIDs with true, the same convention
                // syncSeenState uses.
                applyFlags(folder, readList, false);
                applyFlags(folder, unreadList, true);
                result = true;
            }

            if (newMailList != null && newMailList.size() > 0) {
                // fetchResponses filters the candidate list against this folder's local UIDs
                // through filterNewUids before anything is fetched.
                List<String> toFetch = fetchResponses(newMailList);
                if (toFetch != null && toFetch.size() > 0) {
                    // A fetchLimit above 0 selects mode 0 for the fetch, otherwise mode 1. In the
                    // normal case fetchByUidsSince also receives windowStart. On the first sync,
                    // searchNewMail has already applied the date window in its SEARCH.
                    int limit = fetchLimit(folder);
                    if (!initSyncFlag) {
                        fetchByUidsSince(folder, toFetch, mFetchHeaderSize,
                                limit > 0 ? 0 : 1, windowStart);
                    } else {
                        fetchByUids(folder, toFetch, mFetchHeaderSize, limit > 0 ? 0 : 1);
                    }
                }
            }

            // The container's search result builds a where clause over _uid, which is then limited
            // to this folder's mailbox list before rows are deleted.
            String deletedUids = resultContainer.getSearchResult().buildWhereClause("_uid");
            if (deletedUids != null && deletedUids.length() > 0) {
                result = true;
                ContentResolver resolver = mContext.getContentResolver();
                String where = " ( " + deletedUids + " ) AND _mailboxId IN (";
                where += DeviceUtils.mailboxIdList(mContext, folder, 6);
                where += ")";
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug("HUXServer", "delete where: " + where);
                }
                resolver.delete(MailProviderContract.messages, where, null);
            }
        } finally {
            if (resultContainer != null) {
                resultContainer.release();
            }
            // initAccount is true only when the enabled flag was set on entry. Clearing it again
            // in finally leaves the flag off even when processing throws.
            if (initAccount) {
                mAccount.setAccountEnabled(mContext, false);
            }
        }
        return result;
    }

    // Re-checks the latest mails between start and end: unless isFlag is set, drops local mails
    // the server no longer lists and refreshes their flags; tag annotations are fetched in both cases
    private void updateLatestNumMailStatus(Mailbox folder, String start, String end, HashMap<String, Long> uidList, boolean isFlag) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("HUXServer", "updateLatestNumMailStatus: " + folder.getDecodeName() + ", " + start + ", " + end);
        }

        // Local rows at or above start, by absolute UID, that are missing from the server's reply
        // are deleted. With start 151 and a reply of 151, 152 and 155, rows 153 and 154 are
        // removed. The SINCE key applies to the search, so rows in range but dated before
        // windowStart are deleted here as well.
        if (!isFlag) {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = new SimpleTimeZone(0, "GMT");
            calendar.setTimeZone(tz);
            calendar.setTimeInMillis(windowStart);
            Date since = calendar.getTime();

            SimpleDateFormat df = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
            String sinceDate = df.format(since);

            String keywordFilter = buildKeywordFilter(folder);

            String key = "";
            List<String> ids = null;
            if (!"".equals(keywordFilter))
                key = issueCommand(String
                        .format(Locale.US,
                                "UID SEARCH UID %s:%s SINCE %s %s HEADER X-VZW-MESSAGE-TYPE email NOT DELETED", start, end, sinceDate, keywordFilter));
            else
                key = issueCommand(String
                        .format(Locale.US,
                                "UID SEARCH UID %s:%s SINCE %s HEADER X-VZW-MESSAGE-TYPE email NOT DELETED", start, end, sinceDate));
            // numericUids keeps only digit-only tokens, so both the NOT IN list and the FETCH set
            // hold plain UIDs.
            ids = numericUids(processSEARCHNOTDELETED(readResponses(key)));
            String uid = combine(ids, ",", true);
            ContentResolver resolver = mContext.getContentResolver();
            String where = String.format(Locale.US, "_mailboxId IN (%s) AND _uid NOT IN "
                    + "(%s) AND abs(_uid) >= %s", DeviceUtils.mailboxIdList(mContext, folder,
                    6), uid, start);
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug("HUXServer", "delete where: " + where);
            }
            resolver.delete(MailProviderContract.messages, where, null);
            if (ids != null && ids.size() > 0) {
                String serialList = combine(ids, ",", false);
                key = issueCommand(String.format(Locale.US,
                        "UID FETCH %s (FLAGS ANNOTATION (\"/vendor/vzw/tag/*\" value.priv))", serialList));
                processFetchResponse(folder, readResponses(key), uidList, isFlag);
            }
        } else {
            // Flag mode fetches annotations only, for the keys of uidList, which getMinUidInLatest
            // filled with the newest local UIDs. Read state is left unchanged in this mode.
            if (uidList != null && uidList.size() > 0) {
                String serialList = DeviceUtils.joinKeys(uidList.keySet().toArray(), false);
                String key = issueCommand(String.format(Locale.US,
                        "UID FETCH %s (ANNOTATION (\"/vendor/vzw/tag/*\" value.priv))", serialList));
                processFetchResponse(folder, readResponses(key), uidList, isFlag);
            }
        }
    }

    /**
     * Reads a tagged FETCH reply and brings local state in line with it: read state from FLAGS
     * unless isFlag is set, and tag links from the tag annotations. New or renamed tags are queued
     * through tagCache. Links are compared with the existing message-tag rows, so only differences
     * become deletes and inserts, all applied in one batch. Links are compared only for UIDs
     * present in uidList, whose values supply the message row ids for inserts. Nothing happens
     * unless the reply's last line reports OK.
     */
    private void processFetchResponse(Mailbox folder, List<ImapString> fetchResults, HashMap<String, Long> uidList,
            boolean isFlag) {

        if (fetchResults == null || fetchResults.size() == 0)
            return;

        // The second token of the last line must equal OK. For "A7 OK FETCH completed", parts[1]
        // is OK; a NO or BAD completion, or a one-word line, ends processing.
        String[] parts = fetchResults.get(fetchResults.size() - 1).toString().split(" ");
        if (parts.length < 2 || (parts.length > 1 &&
                parts[1].compareTo(Tokens.OK.toString()) != 0)) {
            return;
        }

        ParsedResponses resultContainer = null;
        HashMap<String, ListResult<TagLink>> newTagList = new HashMap<String, ListResult<TagLink>>();
        List<String> readSet = new ArrayList<String>();
        List<String> unreadSet = new ArrayList<String>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        try {
            resultContainer = ImapResponseParser.parseAll(mContext, fetchResults);
            ArrayList<HashMap<String, ImapValue>> responses = resultContainer.getResponses();
            // Reloading clears the set of queued ids, so each tag is queued at most once for this
            // reply even when many messages carry it.
            tagCache.load(mContext);

            for (HashMap<String, ImapValue> imapValue : responses) {
                ImapValue uids = imapValue.get("UID");
                String uid = "";
                if (uids == null) {
                    continue;
                }

                ImapString str = uids.getSource();
                if (str != null) {
                    uid = str.toString();

                    ImapValue imapValues = imapValue.get("FLAGS");
                    if (imapValues != null) {
                        ImapString istr = imapValues.getSource();
                        String str2 = "";
                        if (istr != null) {
                            str2 = istr.toString();
                        } else {
                            if (DebugFlags.debugLog) {
                                Logger.info("HUXServer", "processFetchFlagsAndAnnotation: str is Empty");
                            }
                        }

                        if (isNumericUid(uid)) {
                            if (str2.contains("\\Seen")) {
                                readSet.add(uid);
                            } else {
                                unreadSet.add(uid);
                            }
                        }
                    }
                } else {
                    if (DebugFlags.debugLog) {
                        Logger.info("HUXServer", "processFetchFlagsAndAnnotation: uid is Empty");
                    }
                }

                // A NIL ANNOTATION value carries no tags. Otherwise its entries are parsed as name
                // and value pairs, and each valid tag is recorded under the message's UID, keyed
                // by tag id.
                ImapValue annotationValue = imapValue.get("ANNOTATION");
                if (annotationValue != null) {
                    ImapString istr = annotationValue.getSource();
                    if (!Tokens.NIL.equals(istr)) {
                        HashMap<String, ImapValue> annotations = ImapResponseParser.parseFetchItems(mContext,
                                istr, null);
                        if (annotations == null)
                            continue;

                        Iterator<String> entries = annotations.keySet().iterator();
                        while (entries.hasNext()) {
                            String entry = entries.next();
                            ImapValue item = annotations.get(entry);
                            SncTag tag = parseTagLine(entry, item.getSource());
                            if (tag == null)
                                continue;

                            tagCache.queueTagChange(tag, ops);
                            TagLink tagLink = new TagLink();
                            tagLink.tagId = tag.tagId;
                            ListResult<TagLink> tagList = newTagList.get(uid);
                            if (tagList == null) {
                                tagList = new ListResult<TagLink>();
                                newTagList.put(uid, tagList);
                            }

                            tagList.put(tag.tagId, tagLink);
                        }
                    }
                }
            }
        } finally {
            if (resultContainer != null) {
                resultContainer.release();
            }
        }

        // Read state is written only in full mode, because the flag-mode fetch asks for
        // annotations only.
        if (!isFlag) {
            if (unreadSet != null && unreadSet.size() > 0) {
                applyFlags(folder, unreadSet, true);
            }
            if (readSet != null && readSet.size() > 0) {
                applyFlags(folder, readSet, false);
            }
        }

        // Existing links are read from the message-tag relation for every mailbox listed for this
        // folder. They are grouped by the message's _uid string and then by tag id.
        String query = String.format(Locale.US, "_mailboxId IN (%s)", DeviceUtils.mailboxIdList(
                mContext, folder, 6));
        String[] projection = {
                "messages._uid",
                "messages_tags_relation._id",
                "messages_tags_relation._tagId"
        };
        Cursor mgrTags = mContext.getContentResolver().query(MailProviderContract.messagesTagsRelation,
                projection, query, null, null);

        HashMap<String, ListResult<TagLink>> existingTagList = new HashMap<String, ListResult<TagLink>>();
        if (mgrTags != null) {
            while (mgrTags.moveToNext()) {
                
                String mgrUid = mgrTags.getString(0);
                long mgrId = mgrTags.getLong(1);
                long mgrTagId = mgrTags.getLong(2);
                
                TagLink tagLink = new TagLink();
                tagLink.relationId = mgrId;
                tagLink.tagId = mgrTagId;
                ListResult<TagLink> tagList = existingTagList.get(mgrUid);
                if (tagList == null) {
                    tagList = new ListResult<TagLink>();
                    existingTagList.put(mgrUid, tagList);
                }
                tagList.put(mgrTagId, tagLink);
            }
            mgrTags.close();
        }
        // tags present both locally and on the server need no change
        for (String computedKey : newTagList.keySet()) {
            ListResult<TagLink> newTagsForMessage = newTagList.get(computedKey);
            ListResult<TagLink> oldTagsForMessage = existingTagList.get(computedKey);
            if (oldTagsForMessage != null && newTagsForMessage != null) {
                int count = newTagsForMessage.size();
                for (int i = 0; i < count; ++i) {
                    TagLink newTag = newTagsForMessage.valueAt(i);
                    if (oldTagsForMessage.get(newTag.tagId) != null) {
                        oldTagsForMessage.remove(newTag.tagId);
                        // A tag found on both sides is removed from the local list, and its server
                        // entry is set to null, so the delete loop keeps it and the insert loop
                        // skips it. With local tags 3 and 7 and server tags 7 and 9, tag 3 is
                        // deleted and tag 9 inserted.
                        newTagsForMessage.put(newTag.tagId, null);
                    }
                }
            }
        }

        for (String computedKey : existingTagList.keySet()) {
            // Only messages covered by this fetch are compared with server data.
            if (!uidList.containsKey(computedKey))
                continue;
            ListResult<TagLink> oldTagsForMessage = existingTagList.get(computedKey);
            if (oldTagsForMessage != null) {
                int count = oldTagsForMessage.size();
                for (int i = 0; i < count; ++i) {
                    TagLink oldTag = oldTagsForMessage.valueAt(i);
                    if (oldTag != null) {
                        ops.add(ContentProviderOperation.newDelete(MailProviderContract.messagesTagsRelation)
                                .withSelection("_id = ?", new String[] {
                                    Long.toString(oldTag.relationId)
                                }).build());
                    }
                }
            }
        }

        for (String computedKey : newTagList.keySet()) {
            // uidList maps each UID to its local message _id. A server UID without a local row has
            // no id to link, so it is skipped.
            Long id = uidList.get(computedKey);

            if (id == null)
                continue;

            ListResult<TagLink> newTagsForMessage = newTagList.get(computedKey);
            if (newTagsForMessage != null) {
                int count = newTagsForMessage.size();
                for (int i = 0; i < count; ++i) {
                    TagLink newTag = newTagsForMessage.valueAt(i);
                    if (newTag != null) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newInsert(MailProviderContract.messagesTagsRelation);
                        ContentValues values = new ContentValues();
                        values.put("_messageId", id);
                        values.put("_tagId", newTag.tagId);
                        builder.withValues(values);
                        ops.add(builder.build());
                    }
                }
            }
        }

        // Tag-table changes queued by tagCache were added to ops before the link operations. New
        // tags are therefore inserted before any link that points at them. Batch failures are only
        // printed.
        if (ops.size() > 0) {
            try {
                mContext.getContentResolver().applyBatch("mail", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the mailbox by id, then by findMailbox, and returns 0 when neither finds it;
     * otherwise it runs doSync. Whether doSync succeeds or throws, a raised accountMissing is
     * cleared and an account sync is requested unless the account-sync flag is set. A throwable is
     * then rethrown unchanged.
     */
    @Override
    public int syncMailbox(Mailbox mailbox, Bundle bundle) {
        Mailbox lookup = mAccount.getMailboxById(mailbox.getMailboxId());
        int result = 0;
        if (lookup == null) {
            lookup = mAccount.findMailbox(mailbox);
            if (lookup == null)
                return 0;
        }

        try {
            result = doSync(lookup, bundle);
        } catch (Throwable throwable) {
            if (accountMissing) {
                accountMissing = false;
                // sync account
                if (!Account.isAccountSyncFlag(mContext)) {
                    HuxProvController.requestSync(mContext, null);
                }
            }
            // Rethrowing a Throwable compiles because doSync declares no checked exceptions, so
            // precise rethrow applies. An IOException thrown through sneakyThrow still leaves here
            // as it is.
            throw throwable;
        }

        // After a successful sync, the default-account flag is cleared when the account-sync flag
        // is not set. The next searchNewMail then starts from getMaxSyncedUid instead of one below
        // the smallest local UID.
        if (!Account.isAccountSyncFlag(mContext) &&
                Account.isDefaultAccountFlag(mContext)) {
            Account.setDefaultAccountFlag(mContext, false);
        }
        if (accountMissing) {
            accountMissing = false;
            // sync account
            if (!Account.isAccountSyncFlag(mContext)) {
                HuxProvController.requestSync(mContext, null);
            }
        }

        return result;
    }

    /**
     * Runs one folder sync chosen by the fetch mail type: 0 uses the inherited syncLegacy, 1 uses
     * the keyword-filtered sync below, and any other value does nothing and returns 0. The keyword
     * sync returns 0 early when pending requests remain, and returns 0 after it finishes too. A
     * manual sync first calls syncAllRequest and always clears the cache; a push sync skips the
     * tag-list refresh.
     */
    public int doSync(Mailbox folder, Bundle bundle) {
        int result = 0;
        if (mAccount.getFetchMailTypeValue(mContext) == 0) {
            // fall back to the default synchronization process.
            result = super.syncLegacy(folder);
        } else if (mAccount.getFetchMailTypeValue(mContext) == 1) {
            boolean isManualSync = false;
            boolean isPushSync = false;
            if (bundle != null) {
                if (bundle.getBoolean("isManualSync")) {
                    // a manual sync first asks the server to sync everything
                    syncAllRequest();
                    isManualSync = true;
                    if (DebugFlags.debugLog) {
                        Logger.debug("HUXServer", "ManualSync: true");
                    }
                }
                if (bundle.getBoolean("isPushMail")) {
                    isPushSync = true;
                    if (DebugFlags.debugLog) {
                        Logger.debug("HUXServer", "PushSync: true");
                    }
                }
            }

            activity.release();

            // The cache is also cleared for a type Integer.MAX_VALUE folder with an empty alias.
            // The same empty-alias condition forces a non-QRESYNC first sync below.
            if (isManualSync) {
                clearCache();
            } else if (folder.getType() == Integer.MAX_VALUE) {
                if (TextUtils.isEmpty(folder.getAlias())) {
                    clearCache();
                }
            }

            // getMailboxes is called on every protocol-6 account before syncing; its return value
            // is not kept here.
            Account[] accounts = AccountPool.AccountLookup.getInstance(mContext).getAccounts(mContext, 6);
            for (Account account2 : accounts) {
                if (null != account2)
                    account2.getMailboxes();
            }

            if (!isPushSync) {
                syncTagList(mContext, isManualSync);
            }
            cleanupState();

            if (socketState == 1) {
                initSession();
            }
            refreshPending();
            // Local requests that are still pending stop the sync here with 0, before anything is
            // read from the server.
            if (!isFinishSyncPendingRequest()) {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug("TAG", "PendingRequests is not empty");
                }
                return 0;
            }
            deleteStaleRows();

            // QRESYNC is used only when fetchFlags is visible and the folder has a non-empty
            // alias. An empty alias sets init, which later skips the re-check of the newest mail.
            boolean useQresync = false;
            boolean init = false;
            if (fetchFlags == null || !fetchFlags.isVisible()) {
                if (DebugFlags.debugLog) {
                    Logger.debug("HUXServer", "server doens't support qresync");
                }
                useQresync = false;
            } else {
                if (folder.getAlias() == null || "".equals(folder.getAlias())) {
                    if (DebugFlags.debugLog) {
                        Logger.debug("HUXServer", "don't have uidvalidity stored in databases");
                    }
                    init = true;
                    useQresync = false;
                } else {
                    useQresync = true;
                }
            }

            // applying change from server
            ParsedResponses resultContainer = null;
            try {
                if (useQresync) {
                    // The QRESYNC select covers UIDs from the smallest of the newest 100 local
                    // UIDs upward. With no local rows, that start is 1.
                    resultContainer = fetchMailboxStatus(folder, getMinUidInLatest(folder, 100, null));
                } else {
                    resultContainer = selectFolder(folder);
                }

                if (fetchFlags == null || !fetchFlags.isVisible()) {
                    useQresync = false;
                }

                // When highestModSeq matches the stored sync key but uidNext differs from the
                // stored last update, the sync goes down the search path instead. For example, a
                // stored 900 and 40 against server values 900 and 42 takes the search path.
                if (uidState != null && uidState.highestModSeq == folder.getSyncKey()
                        && uidState.uidNext != folder.getLastUpdate()) {
                    Logger.debug("HUXServer", "use search command: highestModSeq = "
                            + uidState.highestModSeq + ", current uidnext = " + uidState.uidNext
                            + ", mailbox uidnext = " + folder.getLastUpdate());
                    useQresync = false;
                }

                // tagCache and windowStart are refreshed here because both branches below read
                // them.
                tagCache.load(mContext);
                updateSinceWindow();
                if (useQresync) {
                    boolean changed = applyQresyncResult(folder, resultContainer);
                    // A push sync that reported no change skips the annotation re-check. Every
                    // other QRESYNC sync re-reads tags for the newest 100 local mails in flag
                    // mode.
                    if (!isPushSync || changed) {
                        HashMap<String, Long> uidList = new HashMap<String, Long>();
                        updateLatestNumMailStatus(folder, String.valueOf(getMinUidInLatest(folder,
                                100, uidList)), "*", uidList, true);
                    }
                } else {
                    // searchNewMail may return null, which fetchResponses turns into an empty
                    // list. The remaining UIDs are fetched with mode 0 or 1, chosen by fetchLimit.
                    List<String> ids = fetchResponses(searchNewMail(folder));
                    if (ids.size() == 0) {
                        if (DebugFlags.verboseCharsetLog) {
                            Logger.debug("HUXServer", "no new mail for hux account");
                        }
                    } else {
                        int limit = fetchLimit(folder);
                        fetchByUids(folder, ids, mFetchHeaderSize, limit > 0 ? 0 : 1);
                    }
                    // Outside the first sync, the newest 100 local mails are re-checked in full
                    // mode. This also deletes rows in that range that the server no longer
                    // returns.
                    if (!init) {
                        HashMap<String, Long> uidList = new HashMap<String, Long>();
                        updateLatestNumMailStatus(folder, String.valueOf(getMinUidInLatest(folder,
                                100, uidList)), "*", uidList, false);
                    }
                }
            } finally {
                if (resultContainer != null) {
                    resultContainer.release();
                }
            }

            // The sync key and UID next are written only when either one changed. A highestModSeq
            // of 0 keeps the stored sync key, so a stored key of 900 with server modseq 0 and
            // uidNext 42 saves 900 and 42.
            if (uidState != null && (folder.getSyncKey() != uidState.highestModSeq
                    || folder.getLastUpdate() != uidState.uidNext)) {
                long syncKey = uidState.highestModSeq;
                if (uidState.highestModSeq == 0) {
                    syncKey = folder.getSyncKey();
                }
                Account.applySyncKeyAndUidNext(mContext, mAccount.getAccountId(), folder.getMailboxId(),
                        String.valueOf(syncKey), uidState.uidNext);
            }

            notifyMailboxChanged(folder, false);
            deleteStaleRows();

            String mailboxList = DeviceUtils.mailboxIdList(mContext, folder, 6);
            // Rows dated before windowStart are deleted. With no day limit windowStart is 0, so
            // only rows with a negative _date would match.
            String where = String.format(Locale.US, "_mailboxId IN (%s) AND _date < %d", mailboxList, windowStart);
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug("HUXServer", "delete mail not in window, where: " + where);
            }
            mContext.getContentResolver().delete(MailProviderContract.messages, where, null);
            mailboxList = DeviceUtils.mailboxIdList(mContext, folder, 6);
            where = String
                    .format(Locale.US, "_mailboxId IN (%s) AND _sync = '0' AND _local = '0'", mailboxList);
            // Server rows (_local 0) still marked unsynced are set to _sync 1, so getMaxSyncedUid
            // counts them on the next sync.
            ContentValues values = new ContentValues();
            values.put("_sync", 1);
            mContext.getContentResolver().update(MailProviderContract.noNotifyMessages, values, where, null);
            result = 0;
        }
        return result;
    }

    /**
     * The FETCH asks for structure, internal date, size, flags, the fields from headerFields and
     * the tag annotations. It covers the UIDs that combine takes from pendingList, starting at
     * start for count entries. For example, UIDs 10 and 11 give UID FETCH 10,11 (...).
     */
    @Override
    protected String buildFetchCommand(List<String> pendingList, int start, int count) {
        String key = String.format(Locale.US,
                "UID FETCH %s (BODYSTRUCTURE INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (%s)] ANNOTATION (\"/vendor/vzw/tag/*\" value.priv))", combine(
                        pendingList, ",", false, start, count), headerFields());
        return key;
    }

    /**
     * Turns one message's tag annotation into batch operations. Each valid tag is queued into the
     * tag table through tagCache and linked by an insert whose _messageId is a back reference to
     * the result of the operation at index messageId in the same batch. So messageId must be the
     * index of that message's insert in op.
     */
    @Override
    protected void addTagOps(int messageId, ImapBufferedBody b, ArrayList<ContentProviderOperation> op) {
        ImapString tags = b.getSource();
        if (!Tokens.NIL.equals(tags)) {
            HashMap<String, ImapValue> taglist = ImapResponseParser.parseFetchItems(mContext, tags, null);
            if (null != taglist) {
                for (String entry : taglist.keySet()) {
                    ImapValue item = taglist.get(entry);

                    SncTag sncTag = parseTagLine(entry, item.getSource());
                    if (sncTag == null)
                        continue;

                    tagCache.queueTagChange(sncTag, op);
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(MailProviderContract.messagesTagsRelation);
                    builder.withValueBackReference("_messageId", messageId);
                    ContentValues values = new ContentValues();
                    values.put("_tagId", sncTag.tagId);
                    builder.withValues(values);
                    op.add(builder.build());
                }
            }
        }
    }

    /**
     * Parses one annotation entry into a tag. The id is the number after the last slash of the
     * entry name, so a name ending in /42 gives tag id 42. The name is the slice of the value from
     * just after its first space to getLength() - 1. It returns null for a name without a slash, a
     * null value, a value without a space, or a NIL name. A non-numeric id makes parseLong throw
     * NumberFormatException.
     */
    private SncTag parseTagLine(String tagLineKey, ImapString tagLineValue) {
        int index = tagLineKey.lastIndexOf("/");
        if (index == -1)
            return null;

        long tagId = Long.parseLong(tagLineKey.substring(index + 1));

        if (tagLineValue == null)
            return null;

        index = tagLineValue.indexOf(' ');
        if (index == -1)
            return null;

        ImapString is = tagLineValue.slice(index + 1, tagLineValue.getLength() - 1);
        if (Tokens.NIL.equals(is))
            return null;

        return new HUXUTIL.SncTag(tagId, is.toString());
    }

    // refreshes the tag table at most once a day unless forced
    private void syncTagList(Context context, boolean forceSync) {
        long lastUpdateTime = mAccount.getLastSyncTime2();
        // The tag list refreshes when forced, or when more than 86,400,000 ms (one day) have
        // passed since getLastSyncTime2; a refresh 23 hours after the last one is skipped. When
        // the request state is not enabled, nothing changes, including the timestamp.
        if (forceSync
                || (System.currentTimeMillis() - lastUpdateTime) > 86400000L) {
            HUXUTIL.RequestState req = HuxProvController.getTags(this.mContext);
            if (!req.enabled)
                return;

            mAccount.applyLastUpdateTime(System.currentTimeMillis());
            if (req.payload != null)
                updateTagTable((ArrayList<SncTag>) req.payload);
        }
    }

    // both lists are sorted by tag id, so a single merge pass finds the changes
    private void updateTagTable(ArrayList<SncTag> tags) {
        ContentResolver resolver = mContext.getContentResolver();
        // An empty server list deletes every local tag row. Otherwise local rows are read ordered
        // by _id and merged against the server list.
        int A = tags.size();
        if (A == 0) {
            resolver.delete(MailProviderContract.tags, null, null);
        } else {
            ArrayList<SncTag> mine = new ArrayList<SncTag>();
            Cursor cursor = resolver.query(MailProviderContract.tags, new String[] {
                    "_id", "_tagName"
            }, null, null, "_id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int tagId = cursor.getInt(0);
                    String tagName = cursor.getString(1);
                    mine.add(new SncTag(tagId, tagName));
                }
                cursor.close();
            }
            int B = mine.size();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            int i = 0, j = 0;
            // Equal ids with different names update the name. A local id lower than the server's
            // has no server match and is deleted; a server id lower than the local one is
            // inserted. Server [1 A, 3 C] against local [1 A, 2 B] leaves 1 alone, deletes 2, and
            // the tail loop inserts 3.
            while (i < A && j < B) {
                SncTag other = tags.get(i);
                SncTag tag = mine.get(j);
                if (other.tagId == tag.tagId) {
                    if (!other.tagName.equals(tag.tagName)) {
                        ops.add(ContentProviderOperation
                                .newUpdate(MailProviderContract.tags)
                                .withSelection("_id = ?", new String[] {
                                    Long.toString(tag.tagId)
                                })
                                .withValue("_tagName", other.tagName)
                                .build());
                    }
                    ++i;
                    ++j;
                    continue;
                }

                if (other.tagId > tag.tagId) {
                    // we have an old tag
                    // delete this tag from mine
                    ops.add(ContentProviderOperation
                            .newDelete(MailProviderContract.tags)
                            .withSelection("_id = ?", new String[] {
                                Long.toString(tag.tagId)
                            }).build());
                    ++j;
                } else if (other.tagId < tag.tagId) {
                    // the other has a new tag
                    // add this tag to mine
                    ContentValues values = new ContentValues();
                    values.put("_id", other.tagId);
                    values.put("_tagName", other.tagName);
                    ops.add(ContentProviderOperation
                            .newInsert(MailProviderContract.tags)
                            .withValues(values).build());
                    ++i;
                }
            }
            for (; i < A; ++i) {
                ContentValues values = new ContentValues();
                SncTag tag = tags.get(i);
                values.put("_id", tag.tagId);
                values.put("_tagName", tag.tagName);
                ops.add(ContentProviderOperation
                        .newInsert(MailProviderContract.tags)
                        .withValues(values).build());
            }
            for (; j < B; ++j) {
                SncTag other = mine.get(j);
                ops.add(ContentProviderOperation
                        .newDelete(MailProviderContract.tags)
                        .withSelection("_id = ?", new String[] {
                            Long.toString(other.tagId)
                        }).build());
            }
            if (ops.size() > 0) {
                try {
                    // The batch goes to the mail authority, and failures are only printed.
                    resolver.applyBatch("mail", ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Build a list of UIDs that we actually need to fetch
    private List<String> fetchResponses(List<String> ids) {
        // Returns an empty list for null or empty input. Otherwise it reads local UIDs in
        // mMailbox's mailbox list in ascending absolute order and passes them, with ids, to
        // filterNewUids, whose result is returned.
        List<String> queries = null;
        if (ids == null || ids.size() == 0) {
            return new ArrayList<String>();
        }

        ContentResolver resolver = mContext.getContentResolver();
        String mailboxList = DeviceUtils.mailboxIdList(mContext, mMailbox, 6);
        String where = String.format(Locale.US, "_mailboxId IN (%s)", mailboxList);
        Cursor cursor = resolver.query(MailProviderContract.messages,
                new String[] {
                    "_uid"
                }, where, null, "ABS(_uid) ASC");
        queries = filterNewUids(cursor, ids, null);
        return queries;
    }

    @Override
    protected boolean isInbox(String folderName) {
        // Only the exact, case-sensitive name INBOX counts.
        return "INBOX".equals(folderName);
    }

    @Override
    public void startSession() {
        // The socket, the streams and the HTTP client (set only while syncAllRequest runs) are
        // closed on another thread, and the session is marked closed.
        new Thread(new HttpConnectionCloser(this, mSocket, mOut, mIn, httpClient)).start();
        // socketState 1 makes the next doSync or fetchMessageParts call run initSession before it
        // issues commands.
        socketState = 1;
    }

    /**
     * Sends an HTTP GET to the address stored under provserver plus a fixed path. Basic
     * credentials are built from the phone number and default account name joined by a colon and
     * base64-encoded without line wrapping. Connect and read timeouts are 30 s each, and after the
     * reply the thread sleeps 5 s before returning. An IOException leaves as an undeclared throw
     * through sneakyThrow, and httpClient is cleared in every case.
     */
    private void syncAllRequest() {
        HttpResponse res = null;

        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

            httpClient = new DefaultHttpClient(httpParams);
            String url = Account.AccountSync.getString(
                    mContext, "provserver") + "/snc/user/authThree/syncAll";
            HttpGet method = new HttpGet(url);
            // getBytes without a charset encodes the credentials in the platform default charset.
            method.addHeader("Authorization", "Basic " +
                    new String(Base64.encode((Account.getPhoneNumber(mContext) +
                    ":" + Account.getDefaultAccountName(mContext)).getBytes(), Base64.NO_WRAP)));
            method.addHeader("X-VZW-DEVICE-INFO", "Android;2.3");
            method.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            method.addHeader("Accept-Encoding", "gzip,deflate");
            method.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            method.addHeader("Content-type", "application/xhtml+xml");
            method.addHeader("Content-language", "en-US");

            res = httpClient.execute(method);
            Logger.debug("HUXServer", "syncall result status:" +
                    (res == null ? 0 : res.getStatusLine().getStatusCode()));

            try {
                Thread.sleep(5 * 1000);
            } catch (Exception e) {
                Logger.info("HUXServer", "catch exception", e);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            httpClient = null;
        }
    }

    /**
     * Runs the inherited syncAccounts once for each protocol-6 account from the pool, passing each
     * one in turn with the shared excludeList. Nothing runs when the pool returns null.
     */
    @Override
    protected void syncAccounts(Account thisAccount, ArrayList<Mailbox> excludeList) {
        Account[] accounts = AccountPool.AccountLookup.getInstance(mContext).getAccounts(mContext, 6);
        if (accounts != null) {
            for (Account acc : accounts) {
                super.syncAccounts(acc, excludeList);
            }
        }
    }

    /**
     * Builds the selection used to pick messages. With no message, it selects rows in mMailbox's
     * mailbox list with _done 0, a non-null _uid and an unnamed text/html or text/plain part,
     * joining on parts. With a message, it selects only that row by id.
     */
    @Override
    protected Query buildQuery(Mailbox folder, MailMessage msg) {
        Query result = new Query();
        if (msg == null) {
            String mailboxList = DeviceUtils.mailboxIdList(mContext, this.mMailbox, 6);
            result.selection = String.format(Locale.US,
                    "messages._mailboxId IN (%s) AND messages._done = ? "
                            + "AND messages._uid is not null AND parts._filename = '' "
                            + "AND parts._mimetype IN ('text/html', 'text/plain')",
                    mailboxList);
            result.selectionArgs = new String[] {
                "0"
            };
        } else {
            result.selection = "messages._id = ?";
            result.selectionArgs = new String[] {
                Long.toString(msg.id)
            };
        }
        return result;
    }

    // ---------------------------------------------------
    // Define Query String for delete, flag, moving, and so on.
    @Override
    protected String queryDeletedRequests() {
        // Each request query below selects rows of protocol-6 accounts by _request code: 5 here, 2
        // in queryFlagRequests, 5 or 2 in queryFlagAndTagRequests, 1 in queryFetchRequests, 8 in
        // queryAppendRequests, 4 or 3 in queryCopyRequests, 7 in queryMoveRequests, and 1 to 5 in
        // queryAllRequests.
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request = %d",
                        6, 5);
    }

    @Override
    protected String queryFlagRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request = %d",
                        6, 2);
    }

    @Override
    protected String queryFlagAndTagRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request in ('%d', '%d')",
                        6, 5, 2);
    }

    @Override
    protected String queryFetchRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request = %d",
                        6, 1);
    }

    @Override
    protected String queryAppendRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request = %d",
                        6, 8);
    }

    @Override
    protected String queryCopyRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request in ('%d', '%d')",
                        6, 4, 3);
    }

    @Override
    protected String queryMoveRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request = '%d'",
                        6, 7);
    }

    /**
     * Builds the where clause for rows in mMailbox's mailbox list whose _uid is in uids and whose
     * _read equals the flag as 1 or 0. When excepts is not empty, it also excludes the _id values
     * in excepts. With flag true, uids "5,7" and no excepts, it reads +_mailboxId IN (...) AND
     * _uid in (5,7) AND +_read = 1. The unary plus before a column keeps SQLite from using an
     * index for that term.
     */
    @Override
    protected String buildFlagUpdate(String excepts, Mailbox folder, String uids, boolean flag) {
        String flagUpdate = "";
        if ("".equals(excepts)) {
            flagUpdate = String.format(Locale.US, "+_mailboxId IN (%s) AND _uid in (%s) AND +_read = %d", DeviceUtils
                    .mailboxIdList(mContext, this.mMailbox,
                            6), uids, flag ? 1 : 0);
        } else {
            String where = "+_mailboxId IN (%s) AND _uid in (%s) AND +_read = %d AND ";
            where += "+_id not in (%s)";
            flagUpdate = String.format(Locale.US, where, DeviceUtils.mailboxIdList(mContext, this.mMailbox,
                    6), uids, flag ? 1 : 0, excepts);
        }
        return flagUpdate;
    }

    @Override
    protected String queryAllRequests() {
        return String
                .format(Locale.US, "_accountId IN (SELECT _id FROM accounts WHERE _protocol = %d) AND _request in ('%d', '%d', '%d', '%d', '%d')",
                        6, 1, 2, 3, 4, 5);
    }

    @Override
    protected void deleteStaleRows() {
        ContentResolver cr = mContext.getContentResolver();
        // Rows with _del '2' are removed for every protocol-6 account at once, matched through the
        // _account column.
        String where = String
                .format(Locale.US, "_del = '2' AND _account IN (SELECT _id FROM accounts WHERE _protocol = %d)", 6);
        cr.delete(MailProviderContract.messages, where, null);
    }

    @Override
    protected String headerFields() {
        StringBuilder buf = new StringBuilder();
        buf.append("subject from date content-type to cc message-id references importance reply-to");
        // The source-user header is added to the fetched fields because accountFromHeader reads it
        // back under its lowercase name.
        buf.append(" X-VZW-SOURCE-USER");
        return buf.toString();
    }

    /**
     * Returns the ids of rows with _del -1, _local 1 and no _uid in the outbox or sent mailbox
     * lists. It returns null when either mailbox is missing. The caller owns the cursor and must
     * close it.
     */
    @Override
    protected Cursor queryLocalDrafts() {
        Cursor c = null;
        Mailbox outboxFolder = mAccount.getOutboxMailbox();
        if (outboxFolder == null) {
            return c;
        }
        Mailbox sentFolder = mAccount.getSentMailbox();
        if (sentFolder == null) {
            return c;
        }
        final String srWhere = "_del = -1 AND _local = 1 AND _uid IS NULL AND (_mailboxId IN ("
                + DeviceUtils.mailboxIdList(mContext, outboxFolder, 6)
                + ") OR _mailboxId IN ("
                + DeviceUtils.mailboxIdList(mContext, sentFolder, 6)
                + "))";
        c = mContext.getContentResolver().query(MailProviderContract.messages, new String[] {
            "_id"
        }, srWhere, null, null);

        return c;
    }

    /**
     * Finds the protocol-6 account named by the source-user header, read under its lowercase key.
     * A miss raises accountMissing, so syncMailbox will request an account sync. Debug logs show
     * only a scrambled form of the id.
     */
    @Override
    protected Account accountFromHeader(HashMap<String, String> headers) {
        String accountId = headers.get("x-vzw-source-user");
        Account account =
                AccountPool.AccountLookup.findAccount(mContext, accountId, 6);
        if (account == null) {
            if (DebugFlags.debugLog) {
                Logger.debug("HUXServer", "account is null when fetching header");
                if (accountId != null) {
                    Logger.debug("HUXServer", Account.scrambleString(accountId));
                }
            }
            accountMissing = true;
        }
        return account;
    }

    @Override
    protected Mailbox mailboxForAccount(Account dstAccount, Mailbox folder) {
        return dstAccount.findMailbox(folder);
    }

    /**
     * Marks the matching mailbox of each protocol-6 account as changed through MailboxSync, so the
     * change is flagged for every account's copy of this folder. A null folder or a null pool does
     * nothing.
     */
    @Override
    protected void notifyMailboxChanged(Mailbox folder, boolean syncSeen) {
        if (folder == null)
            return;

        AccountPool accountPool = AccountPool.AccountLookup.getInstance(mContext);
        if (accountPool == null) {
            return;
        }

        Account[] accounts = accountPool.getAccounts(mContext, 6);
        for (Account account : accounts) {
            if (null != account) {
                Mailbox tmpFolder = account.findMailbox(folder);
                if (tmpFolder != null)
                    MailboxSync.markChanged(tmpFolder.getMailboxId(), syncSeen);
            }
        }
    }

    /**
     * True only for a non-empty string of digits: "123" passes, while "" and "-5" do not.
     */
    private static boolean isNumericUid(String uid) {
        return !TextUtils.isEmpty(uid) && TextUtils.isDigitsOnly(uid);
    }

    /**
     * Returns null for null input; otherwise returns a new list holding only the numeric UIDs, in
     * their original order.
     */
    private static List<String> numericUids(List<String> uids) {
        if (uids == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (String uid : uids) {
            if (isNumericUid(uid)) {
                result.add(uid);
            }
        }
        return result;
    }

    /**
     * The unchecked cast to T is erased at run time, so a checked exception is thrown without
     * being declared. The RuntimeException return type only lets callers write throw
     * sneakyThrow(e); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One message-tag link. relationId is the relation row id, set only for links read from the
     * local table, and tagId is the tag.
     */
    private static class TagLink {
        public long relationId;
        public long tagId;
    }

    /**
     * Mirror of the tag table for one reply or batch. tagNames maps tag id to name, both as loaded
     * and as queued since, and tagIdSet holds the ids already queued since the last load.
     */
    private static class TagCache {
        private ListResult<String> tagNames = null;
        private SortedLongBooleanMap tagIdSet = null;

        /**
         * Both maps are replaced on each load, dropping the queued ids of earlier batches, then
         * tagNames is filled from the table.
         */
        public void load(Context context) {
            tagNames = new ListResult<String>();
            tagIdSet = new SortedLongBooleanMap();
            Cursor cursor = context.getContentResolver().query(MailProviderContract.tags, new String[] {
                    "_id", "_tagName"
            }, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long tagId = cursor.getLong(0);
                    String tagName = cursor.getString(1);
                    tagNames.put(tagId, tagName);
                }
                cursor.close();
            }
        }

        /**
         * Queues at most one insert or rename per tag id per load. An unknown id is inserted and a
         * known id with a different name is renamed, and tagNames is updated so later checks see
         * the queued state. The method does nothing before load.
         */
        public void queueTagChange(SncTag tag, ArrayList<ContentProviderOperation> ops) {
            if (tagNames == null)
                return;

            if (tagIdSet.contains(tag.tagId))
                return;

            tagIdSet.put(tag.tagId, true);

            String existing = tagNames.get(tag.tagId);
            if (existing == null) {
                // new tag: queue insert operation
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(MailProviderContract.tags);
                ContentValues values = new ContentValues();
                values.put("_id", tag.tagId);
                values.put("_tagName", tag.tagName);
                builder.withValues(values);
                ops.add(builder.build());
                tagNames.put(tag.tagId, tag.tagName);
            } else if (!existing.equals(tag.tagName)) {
                // update name for existing tag
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(MailProviderContract.tags);
                ContentValues values = new ContentValues();
                values.put("_tagName", tag.tagName);
                builder.withValues(values);
                builder.withSelection("_id = ?", new String[] {
                    Long.toString(tag.tagId)
                });
                ops.add(builder.build());
                tagNames.put(tag.tagId, tag.tagName);
            }
        }
    }
}
