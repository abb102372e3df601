/*
 * Keeps a per-account tracking table of mail commands made on the device that still have to reach
 * the Exchange server: read and flag changes, mail deletes, empty-folder requests, meeting
 * responses and moves. The static add* methods only append ContentProviderOperation inserts or
 * deletes to a list the caller owns, so several tracking changes can go into one batch that the
 * caller applies. The instance methods use the resolver taken from the Context to query, update or
 * delete rows at once. Rows are told apart by column codes: _modify 1 is a read command with
 * _param 0 or 1, and _modify 2 is a flag command with _param 0 or 2. _delete 1 is a mail delete,
 * _delete 2 is an empty-folder request, _move 1 is a move whose _param tracks progress, and a
 * non-zero _meetingResp with all other codes 0 is a meeting response. A sync reads pending changes
 * with getDeviceChangeList and, once they are sent, removes them with deleteDeviceChangeList.
 */
package com.htc.android.mail.eassvc.sender;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.android.mail.database.ExchangeUtil;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

public class MailResendHelper {

    /**
     * The value is copied from EasLog.DEBUG when the class is initialized, so a later change to
     * EasLog.DEBUG does not switch this class's debug logging on or off.
     */
    private static boolean debug = EasLog.DEBUG;
    /**
     * Format string for String.format with the account id (%d) and an already escaped collection
     * id (%s). It matches every read or flag row and every mail-delete row of one folder, and
     * getDeviceChangeList uses it.
     */
    private final String changedSelection = "_accountId=%d AND _collectionId=%s AND (_modify in ('1', '2') OR _delete=1)";
    /**
     * The same folder filter, limited to a comma-joined uid list and to read or flag rows.
     * deleteDeviceChangeList uses it so that mail-delete rows are removed only by their own
     * selection.
     */
    private final String uidSelection = "_accountId=%d AND _collectionId=%s AND _uid in (%s) AND _modify in ('1', '2')";

    /**
     * Set by the constructor and cleared by release. Instance methods dereference account and
     * resolver, so they must not be called after release; the static methods do not use these
     * fields.
     */
    Context context;
    ExchangeAccount account;
    ContentResolver resolver;

    /**
     * The ContentResolver is fetched once here and reused by every instance method.
     */
    public MailResendHelper(Context context, ExchangeAccount account) {
        if (debug)
            EasLog.debug("MailTrackManager", account, "MailTrackManager");
        this.context = context;
        this.account = account;
        resolver = context.getContentResolver();
    }

    /**
     * Only drops the references held by this instance. Calls to the static helpers are unaffected.
     */
    public void release() {
        if (debug)
            EasLog.debug("MailTrackManager", account, "release");

        context = null;
        account = null;
        resolver = null;
    }

    /**
     * Appends an insert of a read command (_modify 1, _param = read) for one message to the
     * caller's batch; nothing is written until the caller applies the list. It returns false and
     * adds nothing when the list is null, an id is negative, or collectionId or messageUid is
     * empty. Ids of 0 pass this check, unlike in addFlagCmdInsert, which requires positive ids.
     */
    public static boolean addReadCmdInsert(long accountId, long messageId, String messageUid, String collectionId, int read, ArrayList<ContentProviderOperation> arrayOperations) {
        if (arrayOperations == null || accountId < 0 || messageId < 0 || TextUtils.isEmpty(collectionId) || TextUtils.isEmpty(messageUid)) {
            EasLog.error("MailTrackManager", accountId, "createOperationForReadCmdInsert ERROR: parameter null");
            return false;
        }

        // Only 0 (unread) and 1 (read) are valid, so a value of 2 is logged and rejected before
        // any operation is built.
        if (read < 0 || read > 1) {
            EasLog.error("MailTrackManager", accountId, "createOperationForReadCmdInsert ERROR: status " + read);
            return false;
        }

        ContentValues values = readCmdValues(accountId, messageId, messageUid, collectionId, read);
        if (values == null) {
            EasLog.error("MailTrackManager", accountId, "createOperationForReadCmdInsert ERROR: ContentValues null");
            return false;
        }

        // The insert targets the tracking table, where getDeviceChangeList later turns the row
        // into a TrackingChange whose read is "0" or "1".
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactSyncTags.trackingUri);
        builder.withValues(values);
        arrayOperations.add(builder.build());

        return true;
    }

    /**
     * Appends a single delete that removes the read-command rows (_modify 1) of all listed uids in
     * one folder. For example, uids a and b become one "_uid in (...)" clause instead of two
     * operations. collectionId is not checked for emptiness here, and flag rows of the same uids
     * are left in place.
     */
    public static boolean addReadCmdDelete(long accountId, String collectionId, ArrayList<String> arrayUids, ArrayList<ContentProviderOperation> arrayOperations) {
        if (arrayOperations == null || accountId < 0 || arrayUids == null || arrayUids.isEmpty()) {
            EasLog.error("MailTrackManager", accountId, "createOperationForReadCmdDelete ERROR: parameter null");
            return false;
        }

        ContentProviderOperation.Builder builder = null;
        // The uid list goes into the IN clause exactly as ExchangeUtil.joinStrings returns it;
        // only the folder id is escaped, by sqlEscapeString.
        String strUidList = ExchangeUtil.joinStrings(arrayUids, ",", true);
        // Locale.US keeps %d formatted with ASCII digits whatever the device locale, so the
        // account id stays a valid SQL number.
        String selection = String.format(Locale.US, "_accountId=%d AND _collectionId=%s AND _modify=1 AND _uid in (%s)",
                                                    accountId, DatabaseUtils.sqlEscapeString(collectionId), strUidList);

        builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
        builder.withSelection(selection, null);
        arrayOperations.add(builder.build());
        return true;
    }

    /**
     * Appends an insert of a flag command (_modify 2, _param = flag). Both accountId and messageId
     * must be positive, so 0 is rejected, and both uid and folder id must be non-empty.
     */
    public static boolean addFlagCmdInsert(long accountId, long messageId, String messageUid, String collectionId, int flag,  ArrayList<ContentProviderOperation> arrayOperations) {
        if (arrayOperations == null || accountId <= 0 || messageId <= 0
            || TextUtils.isEmpty(messageUid) || TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", accountId, "createOperationForFlagCmdInsert ERROR: parameter null");
            return false;
        }

        // Only 0 (unflagged) and 2 (flagged) are accepted. A value of 1 is rejected, which keeps
        // flag values distinct from the read values 0 and 1.
        if (flag != 0 && flag != 2) {
            EasLog.error("MailTrackManager", accountId, "createOperationForFlagCmdInsert ERROR: flag " + flag);
            return false;
        }

        ContentValues values = flagCmdValues(accountId, messageId, messageUid, collectionId, flag);
        if (values == null) {
            EasLog.error("MailTrackManager", "createOperationForFlagCmdInsert ERROR: ContentValues null");
            return false;
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactSyncTags.trackingUri);
        builder.withValues(values);
        arrayOperations.add(builder.build());

        return true;
    }

    /**
     * Queues removal of the flag rows (_modify 2) of one message uid in one folder. Read rows of
     * the same uid stay.
     */
    public static boolean addFlagCmdDelete(long accountId, String messageUid, String collectionId,
            ArrayList<ContentProviderOperation> arrayOperations) {
        if (arrayOperations == null || accountId <= 0 || TextUtils.isEmpty(messageUid) || TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", "createOperationForFlagCmdDelete ERROR: parameter null");
            return false;
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
        String selection = "_accountId = ? AND _collectionId= ? AND _uid= ? AND _modify=2";
        // The three values are bound to the ? placeholders in order, so they need no SQL escaping.
        String[] selArgs = new String[] { Long.toString(accountId), collectionId, messageUid };

        builder.withSelection(selection, selArgs);
        arrayOperations.add(builder.build());

        return true;
    }

    /**
     * Appends an insert of a mail-delete row (_delete 1) for one message. No null check follows
     * the value builder because deleteMailValues always returns a new ContentValues.
     */
    public static boolean addDeleteMailInsert(long accountId, long messageId, String messageUid, String collectionId,
            ArrayList<ContentProviderOperation> arrayOperations) {
        if (arrayOperations == null || accountId < 0 || messageId < 0 || TextUtils.isEmpty(messageUid) || TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", accountId, "createOperationForDeletingMail ERROR: parameter invalid");
            return false;
        }

        ContentValues values = deleteMailValues(accountId, messageId, messageUid, collectionId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactSyncTags.trackingUri);
        builder.withValues(values);
        arrayOperations.add(builder.build());
        return true;
    }

    /**
     * This is an instance method because the account id comes from the account field. It queues
     * one delete that drops every tracking row of the folder whatever its command type: read,
     * flag, mail delete, empty folder, move and meeting response.
     */
    public boolean addClearCollectionCmds(String collectionId, ArrayList<ContentProviderOperation> arrayOperations) {
        if (arrayOperations == null || TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", "createClearCollectionCmdsOperation ERROR: parameter null");
            return false;
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
        builder.withSelection("_accountId = ? AND _collectionId = ?", new String[] {Long.toString(account.accountId), collectionId});
        arrayOperations.add(builder.build());
        return true;
    }

    /*
     * Adds an insert of an empty-folder command to the tracking table.
     * _accountId    = the account id
     * _collectionId = the folder id
     * _message      = not used, always 0
     * _delete       = always 2 for this command
     */
    public static boolean addEmptyFolderInsert(long accountId, String collectionId, ArrayList<ContentProviderOperation> arrayOperations) {
        // accountId 0 is accepted; only negative ids are rejected.
        if (null == arrayOperations || accountId < 0 || TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", accountId, "createEmptyFolderInsertOperation ERROR: parameter null");
            return false;
        }
        ContentValues values = emptyFolderValues(accountId, collectionId);
        if (values == null) {
            EasLog.error("MailTrackManager", accountId, "createEmptyFolderInsertOperation ERROR: ContentValues null");
            return false;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactSyncTags.trackingUri);
        builder.withValues(values);
        arrayOperations.add(builder.build());
        return true;
    }

    /*
     * Adds a delete of the empty-folder command (_delete = 2) of the given folder
     * from the tracking table.
     */
    public static Boolean addEmptyFolderDelete(long accountId, String collectionId,
            ArrayList<ContentProviderOperation> arrayOperations) {
        // Unlike the insert, accountId is not checked here; only the list and the folder id are
        // validated.
        if (null == arrayOperations|| TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", accountId, "createEmptyFolderDeleteOperation ERROR: parameter null");
            return false;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
        // The _delete=2 filter limits the delete to the empty-folder request, so the folder's
        // read, flag and mail-delete rows remain.
        builder.withSelection("_accountId = ? AND _collectionId = ? AND _delete=2", new String[] {Long.toString(accountId), collectionId});
        arrayOperations.add(builder.build());
        return true;
    }

    /*
     * Checks whether an empty-folder command (_delete = 2) exists for the given folder
     * of this account.
     */
    public boolean hasEmptyFolderCommand(String collectionId) {
        // An empty folder id returns false without querying, so it is treated as "no command".
        if (TextUtils.isEmpty(collectionId)) {
            EasLog.error("MailTrackManager", "checkEmptyFolderCommandExist ERROR: parameter null");
            return false;
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[] { "_id" };
            String where = "_accountId = ? AND _collectionId = ? AND _delete=2";
            String[] selArgs = new String[] { Long.toString(account.accountId), collectionId };
            // Only the _id column is fetched, because the result only needs to show whether a row
            // exists.
            cursor = resolver.query(ContactSyncTags.trackingUri, columns, where, selArgs, null);
            // moveToFirst is false on an empty cursor, so the method returns true only when at
            // least one matching row exists. The finally block still closes the cursor after this
            // return.
            return (cursor != null && cursor.moveToFirst());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Only these six columns are set; _delete, _move and _meetingResp are left out of the insert.
     */
    private static ContentValues readCmdValues(long accountId, long messageId, String messageUid,
                    String collectionId, int read) {

        ContentValues values = new ContentValues();
        values.put("_accountId", accountId);                    // account id
        values.put("_message", messageId);                      // msg id
        values.put("_uid", messageUid);                         // svr uid
        values.put("_collectionId", collectionId);              // coll id
        values.put("_modify", 1);                               // read command
        values.put("_param", read);                             // read status 1/0
        return values;
    }

    /**
     * The layout is the same as the read command but with _modify 2, which is how
     * getDeviceChangeList tells the two apart.
     */
    private static ContentValues flagCmdValues(long accountId, long messageId, String messageUid,
            String collectionId, int flag) {
        ContentValues values = new ContentValues();

        values.put("_accountId", accountId);                    // account id
        values.put("_message", messageId);                      // msg id
        values.put("_uid", messageUid);                         // svr uid
        values.put("_collectionId", collectionId);              // coll id
        values.put("_modify", 2);                               // flag command
        values.put("_param", flag);                             // flag status 2/0

        return values;
    }

    /**
     * No _uid is written, so an empty-folder row is identified only by account, folder and _delete
     * 2.
     */
    private static ContentValues emptyFolderValues(long accountId, String collectionId) {
        ContentValues values = new ContentValues();
        values.put("_accountId", accountId); // account id
        values.put("_collectionId", collectionId); // folder id
        values.put("_message", 0); // not used for this command
        values.put("_delete", 2); // empty folder command
        return values;
    }

    /**
     * getDeviceChangeList picks this row up through its _delete=1 test, and deleteDeviceChangeList
     * removes it through its own _delete=1 selection.
     */
    private static ContentValues deleteMailValues(long accountId, long messageId, String messageUid, String collectionId) {
        ContentValues values = new ContentValues();
        values.put("_accountId", accountId);                    // account id
        values.put("_message", messageId);                      // msg id
        values.put("_uid", messageUid);                         // svr uid
        values.put("_collectionId", collectionId);              // coll id
        values.put("_delete", "1");                             // delete msg tag
        return values;
    }

    /**
     * Fills the two caller-supplied lists with the pending commands of one folder. Uids of
     * mail-delete rows go to arrayDeletes, and read and flag rows become TrackingChange entries in
     * arrayChanges. The lists are not cleared first, and they must be non-null whenever a matching
     * row exists, because they are appended to directly. One row can feed both lists: _delete 1
     * with _modify 1 and _param 0 adds its uid to arrayDeletes and a change with read "0".
     */
    public void getDeviceChangeList(String mailboxSvrId, ArrayList<ContactSyncTags.TrackingChange> arrayChanges, ArrayList<String> arrayDeletes) {
        if (TextUtils.isEmpty(mailboxSvrId)) {
            EasLog.error("MailTrackManager", account, "getDeviceChangeList: parameter empty");
            return;
        }

        if (debug) EasLog.debug("MailTrackManager", account, "getDeviceChangeList: " + mailboxSvrId);

        Cursor cursor = null;
        try {
            // The loop below reads columns by position (1 = _uid, 2 = _modify, 3 = _delete, 4 =
            // _param), so reordering this projection changes what each getter returns.
            String[] columns = new String[] {"_message", "_uid", "_modify", "_delete", "_param"};
            String selection = String.format(Locale.US, changedSelection, account.accountId,
                    DatabaseUtils.sqlEscapeString(mailboxSvrId));

            cursor = resolver.query(ContactSyncTags.trackingUri, columns, selection, null, null);
            // Returning here leaves both lists untouched; the finally block closes a non-null
            // cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                if (debug) EasLog.debug("MailTrackManager", account, "getDeviceChangeList: query empty");
                return;
            }

            StringBuilder builderUids = new StringBuilder();
            StringBuilder builderFlags = new StringBuilder();

            // A do-while is used because moveToFirst has already positioned the cursor on the
            // first row.
            do {
                int readStatus = -1;
                int flagStatus = -1;

                String uid = cursor.getString(1);
                int modify = cursor.getInt(2);
                int delete = cursor.getInt(3);
                int param = cursor.getInt(4);

                if (delete == 1) {
                    arrayDeletes.add(uid);
                    if (debug) {
                        if (builderUids.length() != 0) builderUids.append(",");
                        builderUids.append(uid);
                    }
                }

                // Maps the _modify/_param pair to one status. Pairs outside these four, such as
                // _modify 1 with _param 2 or _modify 0, set neither status and produce no change
                // entry.
                if (modify == 1 && param == 0) {
                    readStatus = 0; // unread
                } else if (modify == 1 && param == 1) {
                    readStatus = 1; // read
                } else if (modify == 2 && param == 0) {
                    flagStatus = 0; // unflagged
                } else if (modify == 2 && param == 2) {
                    flagStatus = 2; // flagged
                }

                // Rows with an empty uid are skipped even when their codes are valid, because the
                // change entry is keyed by uid.
                if (!TextUtils.isEmpty(uid) && (readStatus != -1 || flagStatus != -1)) {
                    ContactSyncTags.TrackingChange trackingChange = new ContactSyncTags.TrackingChange();
                    trackingChange.uid = uid;
                    trackingChange.collectionId = mailboxSvrId;

                    String strStatus = null;
                    // Because of the else-if chain above, only one status can be set, so each
                    // TrackingChange carries either read or flag, never both.
                    if (readStatus != -1) {
                        trackingChange.read = Integer.toString(readStatus);
                        strStatus = "read:" + readStatus;
                    } else {    // flagStatus != -1
                        trackingChange.flag = Integer.toString(flagStatus);
                        strStatus = "flag:" + flagStatus;
                    }

                    arrayChanges.add(trackingChange);
                    if (debug) {
                        if (builderFlags.length() != 0) builderFlags.append(",");
                        // Debug text takes the form "(uid_read:1)" or "(uid_flag:2)", separated by
                        // commas.
                        builderFlags.append("(").append(uid).append("_").append(strStatus).append(")");
                    }
                }
            } while (cursor.moveToNext());

            if (debug) {
                if (arrayChanges != null)
                    EasLog.debug("MailTrackManager", account,
                        "getDeviceChangeList: collId=" + mailboxSvrId + ", " + arrayChanges.size()
                        + " item(s) need to be updated, list=" + builderFlags.toString());
                if (arrayDeletes != null)
                    EasLog.debug("MailTrackManager", account,
                        "getDeviceChangeList: collId=" + mailboxSvrId + ", " + arrayDeletes.size()
                        + " item(s) need to be deleted, list=" + builderUids.toString());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    public void deleteDeviceChangeList(String mailboxSvrId, ArrayList<ContactSyncTags.TrackingChange> arrayChanges, ArrayList<String> arrayDeletes,
            ArrayList<String> arrayReadConflict) {
        // Returns early only when both lists are null or empty; if either has entries, a batch is
        // built.
        if ((arrayChanges == null || arrayChanges.isEmpty()) && (arrayDeletes == null || arrayDeletes.isEmpty())) {
            return;
        }

        if (debug) EasLog.debug("MailTrackManager", account, "> deleteDeviceChangeList");

        ContentProviderResult[] results = null;
        ArrayList<ContentProviderOperation> arrayOperations = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = null;

        // The uids in arrayChanges are gathered so that one delete covers all their read and flag
        // rows in the folder.
        if (arrayChanges != null && !arrayChanges.isEmpty()) {
            String selection = null;
            String strUid = null;
            ArrayList<String> arrayUid = new ArrayList<String>();

            for (ContactSyncTags.TrackingChange trackingChange : arrayChanges) {
                // Uids in arrayReadConflict are left out, so their read or flag rows stay in the
                // table and getDeviceChangeList returns them on the next sync.
                if (arrayReadConflict != null && !arrayReadConflict.isEmpty() && arrayReadConflict.contains(trackingChange.uid)) {
                    EasLog.debug("MailTrackManager", account, "update sequence conflict list: " + trackingChange.uid);
                } else {
                    arrayUid.add(trackingChange.uid);
                }
            }

            strUid = ExchangeUtil.joinStrings(arrayUid, ",", true);
            // uidSelection matches only _modify 1 or 2, so this delete does not touch the
            // mail-delete or empty-folder rows of those uids.
            selection = String.format(Locale.US, uidSelection, account.accountId,
                    DatabaseUtils.sqlEscapeString(mailboxSvrId), strUid);

            if (debug) EasLog.debug("MailTrackManager", account, "Update List : " + strUid);

            builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
            builder.withSelection(selection, null);
            arrayOperations.add(builder.build());
        }

        if (arrayDeletes != null && !arrayDeletes.isEmpty()) {
            String selection = null;
            String strUid = ExchangeUtil.joinStrings(arrayDeletes, ",", true);

            // _delete=1 limits this part to mail-delete rows; an empty-folder request (_delete 2)
            // for the same folder is kept.
            selection = String.format(Locale.US, "_accountId=%d AND _collectionId=%s AND _delete=1 AND _uid in (%s)",
                                                 account.accountId, DatabaseUtils.sqlEscapeString(mailboxSvrId), strUid);

            if (debug) EasLog.debug("MailTrackManager", account, "Delete List : " + strUid);

            builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
            builder.withSelection(selection, null);
            arrayOperations.add(builder.build());
        }

        // count is used only for the log. With both deletes, results has two entries (for example
        // 3 and 1 give 4); with one delete, it has one entry.
        int count = 0;
        try {
            if (arrayOperations != null && !arrayOperations.isEmpty()) {
                // Both deletes run in one applyBatch on the "mail" authority. Any exception is
                // caught and printed below, so callers cannot tell whether rows were removed.
                results = resolver.applyBatch("mail", arrayOperations);

                if (results != null) {
                    if (results.length == 2) {
                        count = results[0].count + results[1].count;
                    } else if (results.length == 1) {
                        count = results[0].count;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (debug) EasLog.debug("MailTrackManager", account, "< deleteDeviceChangeList count : " + count);
    }

    /**
     * Records a meeting response in one batch. First it deletes any row with the same account,
     * uid, folder and response value, then it inserts the new row, so repeating the call leaves a
     * single row. The zero codes written here (_message "0", _modify, _delete, _move) are exactly
     * what getMeetingResp2 selects on.
     */
    public static Uri addMeetingRespRecord(long accountId, String uid, String collectionId, int meetingResp, long calendarEventId, ContentResolver cr) {
        Uri uri = null;
        EasLog.info("MailTrackManager", accountId, "addMeetingRespRecord: " + uid + "," + collectionId + "," + meetingResp + "," + calendarEventId);

        ArrayList<ContentProviderOperation> arrayOperations = new ArrayList<ContentProviderOperation>();
        addDeleteMeetingRespOp(arrayOperations, accountId, collectionId, uid, meetingResp);

        ContentProviderOperation.Builder builder = null;

        builder = ContentProviderOperation.newInsert(ContactSyncTags.trackingUri);
        ContentValues values = new ContentValues();
        values.put("_accountId", accountId);
        values.put("_uid", uid);
        values.put("_collectionId", collectionId);
        values.put("_message", "0");
        values.put("_modify", 0);
        values.put("_delete", 0);
        values.put("_move", 0);
        values.put("_meetingResp", meetingResp);
        values.put("_calendarEventId", calendarEventId);
        builder.withValues(values);
        arrayOperations.add(builder.build());

        try {
            ContentProviderResult[] results = cr.applyBatch("mail", arrayOperations);
            // results[1] is the insert because addDeleteMeetingRespOp added the delete first. The
            // method returns null when the batch throws or does not yield two results.
            if (results != null && results.length == 2)
                uri = results[1].uri;
            else
                EasLog.error("MailTrackManager", accountId, "addMeetingRespRecord ERROR: applyBatch failed");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Lists every pending meeting response of this account across all folders, and returns an
     * empty list rather than null when none match. Columns are looked up by name, so the
     * projection order does not matter here.
     */
    public ArrayList<ContactSyncTags.MeetingResp> getMeetingResp2() {
        if (debug) EasLog.debug("MailTrackManager", account, "- getMeetingResp()");

        ArrayList<ContactSyncTags.MeetingResp> arrayList = new ArrayList<ContactSyncTags.MeetingResp>();
        ContactSyncTags.MeetingResp resp = null;

        Cursor cursor = null;
        String selection = null;
        try {
            String[] proj = {"_uid", "_collectionId", "_meetingResp"};
            // The selection holds only numbers and the %d account id, so no escaping is needed;
            // _meetingResp != 0 excludes rows that are not meeting responses.
            selection = String.format(Locale.US, "_message=0 AND _modify=0 AND _delete=0 AND _move=0 AND _meetingResp != 0 AND _accountId=%d", account.accountId);

            cursor = resolver.query(ContactSyncTags.trackingUri, proj, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (debug) EasLog.debug("MailTrackManager", account, "easTracking table: need to send meeting resp");

                do {
                    resp = new ContactSyncTags.MeetingResp();
                    resp.uid = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
                    resp.collectionId = cursor.getString(cursor.getColumnIndexOrThrow("_collectionId"));
                    resp.meetingResp = cursor.getInt(cursor.getColumnIndexOrThrow("_meetingResp"));
                    arrayList.add(resp);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return arrayList;
    }

    /**
     * The match includes the response value, so a row for the same meeting with a different
     * response returns false.
     */
    public boolean hasMeetingResp(String collectionId, String uid, int response) {
        Cursor cursor = null;
        try {
            String selection = "_accountId=? AND _uid=? AND _collectionId=? AND _meetingResp=?";
            String[] selArgs = new String[] {
                                    Long.toString(account.accountId),
                                    uid,
                                    collectionId,
                                    Integer.toString(response) };
            String[] columns = new String[] { "_id" };
            cursor = resolver.query(ContactSyncTags.trackingUri, columns, selection, selArgs, null);
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Deletes the tracking records of the given account, uid and collection whose
     * meeting response equals deleteTag.
     * @return the number of deleted records
     */
    public int deleteMeetingResp(long accountId, String collectionId, String uid, int deleteTag) {
        // Unlike the other instance queries, this takes accountId as a parameter instead of using
        // the account field, and it deletes at once through the resolver.
        String selection = "_accountId=? AND _uid=? AND _collectionId=? AND _meetingResp=?";
        String[] selArgs = new String[] { Long.toString(accountId), uid, collectionId, Integer.toString(deleteTag) };
        return resolver.delete(ContactSyncTags.trackingUri, selection, selArgs);
    }

    /**
     * Queues the same delete as deleteMeetingResp instead of running it. operations is used
     * without a null check, so the caller must pass a list.
     */
    public static void addDeleteMeetingRespOp(ArrayList<ContentProviderOperation> operations, long accountId, String collectionId, String uid, int meetingResp) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactSyncTags.trackingUri);
        builder.withSelection("_accountId=? AND _uid=? AND _collectionId=? AND _meetingResp=?",
                new String[] {Long.toString(accountId), uid, collectionId, Integer.toString(meetingResp)});
        operations.add(builder.build());
    }

    /**
     * Builds mail-delete values like deleteMailValues, but looks up the message's uid and server
     * folder id through ExchangeUtil. The values are only returned, and the caller writes them. A
     * lookup that returns null is stored as a null column value.
     */
    public ContentValues getDeleteMailContentValues(long messageId) {
        if (debug) EasLog.debug("MailTrackManager", account, "getDeleteMailContentValues: " + messageId);
        String uid = ExchangeUtil.getUidByMessageId(messageId, false, resolver);
        String cId = ExchangeUtil.getMailboxSvrIdById(messageId, false, resolver);

        ContentValues values = new ContentValues();
        values.put("_message", messageId);
        values.put("_uid", uid);
        values.put("_collectionId", cId);
        values.put("_delete", "1");
        values.put("_accountId", account.accountId);
        return values;
    }

    /**
     * Sets _param to status on the move rows (_move 1) of the given items' messages. Rows already
     * at 3 keep that value, so a move finished by processMoveMailSuccess is not reset. It returns
     * false only for null or empty items or when ExchangeUtil.getMoveItemIds yields no ids; an
     * update that changes no rows still returns true and is only logged.
     */
    public boolean setMoveMailFlag(EASMoveItems items, int status) {
        if (items == null || items.items.isEmpty()) {
            EasLog.error("MailTrackManager", account, "set move mail flag failed: parameter is null");
            return false;
        }

        if (debug) EasLog.debug("MailTrackManager", account, "setMoveMailFlag: " + status);

        boolean ret = true;
        List<String> list = ExchangeUtil.getMoveItemIds(items);
        if (list != null && list.size() > 0) {
            String strId = ExchangeUtil.joinStrings(list, ",", true);
            // The excluded value 3 is passed through %d, so the clause reads "_param <> 3".
            String selection = String.format(Locale.US, "_accountId=%d AND _message in (%s)" +
                    " AND _move=1 AND _param <> %d", account.accountId, strId, 3);

            ContentValues values = new ContentValues();
            values.put("_param", Integer.toString(status));
            int update = resolver.update(ContactSyncTags.trackingUri, values, selection, null);

            // The failure message depends on EasLog.LOG_ENABLED while the success message depends
            // on debug, so either can be logged without the other.
            if (EasLog.LOG_ENABLED && update <= 0) {
                EasLog.debug("MailTrackManager", account, "set move mail flag failed: " + selection);
            } else if (debug) {
                EasLog.debug("MailTrackManager", account, "set move mail flag: " + update);
            }
        } else {
            EasLog.error("MailTrackManager", "set move mail flag failed: list null");
            ret = false;
        }

        return ret;
    }

    /**
     * Removes redundant move rows for the given items: rows with no positive message id, and
     * pending moves (_param 1) of a message that also has a finished row (_param 2 or 3). Example:
     * message 7 with rows 10 (_param 3) and 11 (_param 1) gives doneIds [7], moveIds [7] and
     * moveRowIds [11], so row 11 is deleted and row 10 stays. All removals happen in one delete by
     * _id.
     */
    public void combineMoveCommand(EASMoveItems items) {
        if (debug) EasLog.verbose("MailTrackManager", account, "> combineMoveCommand");
        if (items == null || items.items.isEmpty()) {
            EasLog.error("MailTrackManager", "combine move command failed: parameter is null");
            return;
        }

        // Collect the message ids of the moved items
        ArrayList<String> arrayList = new ArrayList<String>();
        for (EASMoveItems.EASMoveItem i : items.items) {
            // Items with a message id of 0 or less are not part of the query.
            if (i.messageId > 0) {
                arrayList.add(Long.toString(i.messageId));
            }
        }

        ArrayList<Long> moveIds = new ArrayList<Long>();
        ArrayList<Long> doneIds = new ArrayList<Long>();
        // moveRowIds runs parallel to moveIds, so index i in both lists refers to the same
        // tracking row, which the conflict loop below relies on.
        ArrayList<Long> moveRowIds = new ArrayList<Long>();
        ArrayList<String> arrayDeleteIds = new ArrayList<String>();
        long RowsId;
        long MessId;
        int DoneFlag;

        String[] proj = { "_id", "_message", "_param" };
        String strId = ExchangeUtil.joinStrings(arrayList, ",", true);
        String selection = String.format(Locale.US, "_message in (%s) AND _move=1 AND _accountId=%d", strId, account.accountId);
        Cursor c = null;
        try {
            c = resolver.query(ContactSyncTags.trackingUri, proj, selection, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    RowsId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    MessId = c.getLong(c.getColumnIndexOrThrow("_message"));
                    DoneFlag = c.getInt(c.getColumnIndexOrThrow("_param"));
                    // Rows without a positive _id are skipped entirely, because they could not be
                    // named in the delete by _id.
                    if (RowsId > 0) {
                        // Such a row is queued for deletion, but it is still sorted by _param
                        // below, so it can also enter doneIds or moveIds.
                        if (MessId <= 0) {
                            arrayDeleteIds.add(Long.toString(RowsId));
                        }
                        if (DoneFlag == 2 || DoneFlag == 3) {
                            doneIds.add(Long.valueOf(MessId));
                        } else if (DoneFlag == 1) {
                            moveIds.add(Long.valueOf(MessId));
                            moveRowIds.add(new Long(RowsId));
                        }
                    }
                } while (c.moveToNext());
            }
            // A pending move of a message that already has a finished move is dropped
            if (doneIds.size() > 0 && moveIds.size() > 0) {
                // Each pending move is checked against the finished ids with a linear scan, so the
                // cost grows with the product of the two list sizes.
                for (int i = 0; i < moveIds.size(); i++) {
                    if (containsId(doneIds, moveIds.get(i).longValue())) {
                        arrayDeleteIds.add(Long.toString(moveRowIds.get(i).longValue()));
                    }
                }
            }
            if (arrayDeleteIds != null && arrayDeleteIds.size() > 0) {
                String deleteId = ExchangeUtil.joinStrings(arrayDeleteIds, ",", true);
                // The ids come from long row ids, so the IN list contains only numeric values.
                selection = String.format(Locale.US, "_id in (%s)", deleteId);
                int rowCnts = resolver.delete(ContactSyncTags.trackingUri, selection, null);
                if (debug) EasLog.debug("MailTrackManager", "combineMoveCmd: " + rowCnts + ", " + selection);
            } else {
                if (debug) EasLog.debug("MailTrackManager","combineMoveCmd is empty");
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        if (debug) EasLog.debug("MailTrackManager", "< combineMoveCommand");
    }

    /**
     * Returns whether moveId is in the list of finished move ids.
     */
    private static boolean containsId(ArrayList<Long> arrayDoneId, long moveId) {
        // A null list is treated as empty. Values are compared with longValue rather than by Long
        // reference, so boxed values outside the small Integer cache still match.
        if (arrayDoneId != null) {
            for (Long id : arrayDoneId) {
                if (id.longValue() == moveId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Processes successfully moved mails: the message table gets the destination uid,
     * the move tracking rows get _param 3, and the tracking rows get the destination
     * uid and collection id.
     */
    @SneakyThrows
    public boolean processMoveMailSuccess(ArrayList<ContactSyncTags.MoveMailItem> items) {
        // @SneakyThrows lets the checked exceptions of applyBatch leave this method undeclared. A
        // failing batch therefore ends the method before the tracking updates, and the method does
        // not return false in that case.
        if (debug) EasLog.debug("MailTrackManager", account, "> processMoveMailSuccess");
        // This is the only path that returns false; once the input is non-empty, the method
        // returns true.
        if (items == null || items.isEmpty()) {
            EasLog.error("MailTrackManager", account, "move mail success proced failed: parameter is null");
            return false;
        }

        // arrayDid holds the message ids of moves that succeeded and were not ignored, and
        // arraySuccessItems holds the matching items; every other item's id goes to arrayMid.
        ArrayList<String> arrayDid = new ArrayList<String>();
        ArrayList<String> arrayMid = new ArrayList<String>();
        ArrayList<ContactSyncTags.MoveMailItem> arraySuccessItems = new ArrayList<ContactSyncTags.MoveMailItem>();
        ContentValues values = null;

        ArrayList<ContentProviderOperation> opsTracking = new ArrayList<ContentProviderOperation>();

        Cursor cursor = null;
        long mailboxId = -1;
        String collectionId = null;
        try {
            for (ContactSyncTags.MoveMailItem item : items) {
                if (item.success && !item.ignored) {
                    arrayDid.add(Long.toString(item.messageId));
                    arraySuccessItems.add(item);
                } else {
                    arrayMid.add(Long.toString(item.messageId));
                }
            }

            if (arraySuccessItems != null && arraySuccessItems.size() > 0) {
                for (ContactSyncTags.MoveMailItem it : arraySuccessItems) {
                    // Items without a destination uid get no message-table update, and they are
                    // also skipped in the tracking-row update further down.
                    if (!TextUtils.isEmpty(it.dstUid)) {
                        StringBuilder where = new StringBuilder("_uid=");
                        // The old server uid is escaped into the clause together with the account,
                        // because the message table uses the column _account instead of
                        // _accountId.
                        DatabaseUtils.appendEscapedSQLString(where, it.srcUid);

                        where.append(" AND _account=");
                        DatabaseUtils.appendEscapedSQLString(where, Long.toString(account.accountId));
                        ContentProviderOperation.Builder builder = null;
                        values = new ContentValues();
                        values.put("_uid", it.dstUid);
                        // These updates target MailProviderContract.moveMailCmd, not the tracking
                        // table, even though the list is named opsTracking.
                        builder = ContentProviderOperation.newUpdate(MailProviderContract.moveMailCmd);
                        builder.withValues(values);
                        builder.withSelection(where.toString(), null);
                        opsTracking.add(builder.build());

                        if (debug) EasLog.verbose("MailTrackManager", account, "move mail update message table: where: " + where.toString() + " to: " + it.dstUid);
                    } else if (debug) {
                        EasLog.debug("MailTrackManager", "move mail update message, dstMsgid is null");
                    }
                }
            }

            if (opsTracking != null && opsTracking.size() > 0) {
                // All message-table uid changes are applied in one batch before any tracking row
                // is touched.
                resolver.applyBatch("mail", opsTracking);
            }

            if (arrayDid != null && arrayDid.size() > 0) {
                String strDid = ExchangeUtil.joinStrings(arrayDid, ",", true);
                // Only move rows at _param 2 become 3; for example, a row still at 1 keeps 1.
                // After this change, setMoveMailFlag leaves these rows alone and
                // combineMoveCommand counts them as done.
                String selection = String.format(Locale.US, "_accountId=%d AND _message in (%s) AND _move=1 AND _param=%d", account.accountId, strDid, 2);
                values = new ContentValues();
                values.put("_param", (byte) 3);
                int update = resolver.update(ContactSyncTags.trackingUri, values, selection, null);
                if (debug) EasLog.verbose("MailTrackManager", account, "easTrackMoveMailSuccessProced update: " + update + ", where: " + selection);

                for (ContactSyncTags.MoveMailItem item : arraySuccessItems) {
                    if (!TextUtils.isEmpty(item.dstUid) && !item.ignored) {
                        // Finds the mailbox that now holds the message under its destination uid;
                        // mailboxId falls back to -1 when no row matches.
                        selection = "_account='" + account.accountId + "' AND _uid=" + DatabaseUtils.sqlEscapeString(item.dstUid);
                        cursor = resolver.query(ContactSyncTags.mailboxUri, new String[] {"_mailboxId"}, selection, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            mailboxId = cursor.getLong(0);
                        } else {
                            mailboxId = -1;
                        }

                        // The cursor is closed on every pass, so at most the last one is still
                        // open for the finally block.
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();

                        collectionId = ExchangeUtil.getMailboxSvrIdbyMailboxId(mailboxId, resolver);
                        // Matching on _message covers every tracking row of the message, whatever
                        // its command type, so pending read, flag or delete rows move to the new
                        // uid and folder.
                        selection = "_message='" + item.messageId + "'";

                        ContentValues valuesMail = new ContentValues();
                        valuesMail.put("_uid", item.dstUid);
                        // When no folder id is found, only _uid is updated and the row keeps its
                        // old _collectionId.
                        if (!TextUtils.isEmpty(collectionId))
                            valuesMail.put("_collectionId", collectionId);
                        else
                            EasLog.error("MailTrackManager", account, "Can't retrieve mailbox info");
                        update = resolver.update(ContactSyncTags.trackingUri, valuesMail, selection, null);
                        if (debug) EasLog.verbose("MailTrackManager", "update easTracking table: " + update + ", from: " + item.srcUid + "=>" + item.dstUid + ", collId: " + collectionId);
                    } else {
                        if (debug) EasLog.debug("MailTrackManager", account, "update tracking failed: " + item.srcUid);
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        if (debug) EasLog.verbose("MailTrackManager", account, "<<< processMoveMailSuccess");

        return true;
    }

}
