/*
 * Serves the "mail" authority. The UriMatcher turns each path into a code, tableOf maps the code
 * to a table, and selectionOf builds the WHERE clause from the URI's id, mailbox or list filter,
 * ahead of the caller's own selection. query, insert, update and delete then run that clause on
 * mail.db through the helper that onCreate opens. Frequent-contact URIs bypass all of this and go
 * to FrequentContactManager. Every write notifies the table's URI, plus derived URIs, unless it
 * came through a noNotify path; writes to accounts also keep a single default account inside the
 * same transaction. call() answers small questions (process id, account pool, account counts,
 * highest protocol version) and reads or writes SharedPreferences on behalf of callers in other
 * processes.
 */
package com.htc.android.mail.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.database.FrequentContactManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "mail" content provider: accounts, mailboxes, messages, parts and the tables around them,
 * in one SQLite database (mail.db). The frequent-contact URIs go to FrequentContactManager, which
 * keeps its own database. The older static API of this provider lives on
 * com.htc.android.mail.MailProvider.
 */
public class MailProvider extends ContentProvider {

    public static final String DATABASE_NAME = "mail.db";
    public static final int DATABASE_VERSION = 150;

    /**
     * Match codes are grouped in tens per table. tableOf, selectionOf and getType switch on them,
     * so a new path needs its code handled there as well as registered in the static block.
     */
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int DECRYPT_ACCOUNTS = 3;
    private static final int DECRYPT_ACCOUNT_ID = 4;
    private static final int MAILBOXES = 10;
    private static final int MAILBOX_ID = 11;
    private static final int MESSAGES = 20;
    private static final int MESSAGE_ID = 21;
    private static final int NO_NOTIFY_MESSAGES = 22;
    private static final int NO_NOTIFY_MESSAGE_ID = 23;
    private static final int MESSAGE_IDS = 24;
    private static final int ALL_MESSAGES_WITH_ACCOUNT = 25;
    private static final int MOVE_MAIL_CMD = 26;
    private static final int MAIL_FLAG = 27;
    private static final int SUMMARIES = 28;
    private static final int SUMMARIES_MAILBOX = 29;
    private static final int EAS_MESSAGES = 30;
    private static final int ALL_UNREAD_MAIL = 31;
    private static final int SET_MESSAGE_STATUS = 32;
    private static final int DELETE_MESSAGE = 33;
    private static final int SUMMARY = 34;
    private static final int SUMMARY_FILTER = 35;
    private static final int PARTS = 40;
    private static final int PART_ID = 41;
    private static final int PARTS_MSG_ID = 42;
    private static final int EAS_PARTS = 43;
    private static final int PENDING_REQUESTS = 50;
    private static final int PENDING_REQUEST_ID = 51;
    private static final int NOTIFICATION = 60;
    private static final int NOTIFICATION_ID = 61;
    private static final int PROVIDERS = 70;
    private static final int PROVIDER_ID = 71;
    private static final int TAGS = 80;
    private static final int TAG_ID = 81;
    private static final int MESSAGES_TAGS = 82;
    private static final int MESSAGES_TAG_ID = 83;
    private static final int EAS_TRACKING = 90;
    private static final int EAS_TRACKING_ID = 91;
    private static final int SEARCH_SVR_MESSAGES = 100;
    private static final int SEARCH_SVR_MESSAGE_ID = 101;
    private static final int SEARCH_SVR_PARTS = 102;
    private static final int PEOPLE_GROUP = 110;
    private static final int PEOPLE_DATA = 111;
    /** the starred list of a mailbox; RequestController matches this code */
    public static final int SUMMARY_MARK_STAR = 366;

    /**
     * In these paths, # matches one numeric segment and * matches any single segment; a URI that
     * fits none of them matches -1.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("mail", "accounts", ACCOUNTS);
        uriMatcher.addURI("mail", "accounts/#", ACCOUNT_ID);
        uriMatcher.addURI("mail", "decryptAccounts", DECRYPT_ACCOUNTS);
        uriMatcher.addURI("mail", "decryptAccounts/#", DECRYPT_ACCOUNT_ID);
        uriMatcher.addURI("mail", "mailboxs", MAILBOXES);
        uriMatcher.addURI("mail", "mailboxs/#", MAILBOX_ID);
        uriMatcher.addURI("mail", "messages", MESSAGES);
        uriMatcher.addURI("mail", "messages/#", MESSAGE_ID);
        uriMatcher.addURI("mail", "noNotifyMessages", NO_NOTIFY_MESSAGES);
        uriMatcher.addURI("mail", "noNotifyMessages/#", NO_NOTIFY_MESSAGE_ID);
        uriMatcher.addURI("mail", "messageIds", MESSAGE_IDS);
        uriMatcher.addURI("mail", "allMessagesWithAccount", ALL_MESSAGES_WITH_ACCOUNT);
        uriMatcher.addURI("mail", "moveMailCmd", MOVE_MAIL_CMD);
        uriMatcher.addURI("mail", "MailFlag/#", MAIL_FLAG);
        uriMatcher.addURI("mail", "summaries", SUMMARIES);
        uriMatcher.addURI("mail", "summaries/mailbox/#", SUMMARIES_MAILBOX);
        uriMatcher.addURI("mail", "easMessages", EAS_MESSAGES);
        uriMatcher.addURI("mail", "allUnreadMail", ALL_UNREAD_MAIL);
        uriMatcher.addURI("mail", "setMessageStatus", SET_MESSAGE_STATUS);
        uriMatcher.addURI("mail", "deleteMessage", DELETE_MESSAGE);
        uriMatcher.addURI("mail", "summary/account/#/mailbox/#", SUMMARY);
        // markStar is registered before the * pattern at the same level. UriMatcher checks child
        // patterns in the order they were added, so .../markStar gives SUMMARY_MARK_STAR and not
        // SUMMARY_FILTER.
        uriMatcher.addURI("mail", "summary/account/#/mailbox/#/markStar", SUMMARY_MARK_STAR);
        uriMatcher.addURI("mail", "summary/account/#/mailbox/#/*", SUMMARY_FILTER);
        uriMatcher.addURI("mail", "parts", PARTS);
        uriMatcher.addURI("mail", "parts/#", PART_ID);
        uriMatcher.addURI("mail", "partsMsgId/#", PARTS_MSG_ID);
        uriMatcher.addURI("mail", "easParts", EAS_PARTS);
        uriMatcher.addURI("mail", "pending_requests", PENDING_REQUESTS);
        uriMatcher.addURI("mail", "pending_requests/#", PENDING_REQUEST_ID);
        uriMatcher.addURI("mail", "notification", NOTIFICATION);
        uriMatcher.addURI("mail", "notification/#", NOTIFICATION_ID);
        uriMatcher.addURI("mail", "providers", PROVIDERS);
        uriMatcher.addURI("mail", "providers/#", PROVIDER_ID);
        uriMatcher.addURI("mail", "tags", TAGS);
        uriMatcher.addURI("mail", "tags/#", TAG_ID);
        uriMatcher.addURI("mail", "messages_tags_relation", MESSAGES_TAGS);
        uriMatcher.addURI("mail", "messages_tags_relation/#", MESSAGES_TAG_ID);
        uriMatcher.addURI("mail", "easTracking", EAS_TRACKING);
        uriMatcher.addURI("mail", "easTracking/#", EAS_TRACKING_ID);
        uriMatcher.addURI("mail", "searchSvrMessages", SEARCH_SVR_MESSAGES);
        uriMatcher.addURI("mail", "searchSvrMessages/#", SEARCH_SVR_MESSAGE_ID);
        uriMatcher.addURI("mail", "searchSvrParts", SEARCH_SVR_PARTS);
        uriMatcher.addURI("mail", "peopleGroup", PEOPLE_GROUP);
        uriMatcher.addURI("mail", "peopleData", PEOPLE_DATA);
    }

    /** Mailbox ids that stand for several mailboxes (see Mailbox.getDisplayName). */
    private static final long ALL_MESSAGES_MAILBOX = 9223372036854775802L;
    /**
     * ALL_MESSAGES_MAILBOX equals Long.MAX_VALUE - 5 and INBOX_AND_SENT_MAILBOX equals
     * Long.MAX_VALUE - 6. summarySelection handles both before its combined-folder arithmetic, so
     * they never reach that index.
     */
    private static final long INBOX_AND_SENT_MAILBOX = 9223372036854775801L;
    /**
     * _defaultfolder values of the inbox and sent mailboxes; SENT_FOLDER equals Integer.MAX_VALUE
     * - 2.
     */
    private static final int INBOX_FOLDER = Integer.MAX_VALUE;
    private static final int SENT_FOLDER = 2147483645;

    /** Preference file of the GET/PUT/REMOVE_SHAREDPREFERENCES_VALUE calls: one per SP_NAME. */
    private static final String SP_PREFIX = "provider_";

    /** Parent of the message-list URIs (summary/account/A/mailbox/M...). */
    private static final Uri SUMMARY_URI = Uri.parse("content://mail/summary");

    /**
     * volatile, so a thread calling current() or appContext() sees the instance that onCreate
     * stored, without locking.
     */
    private static volatile MailProvider sInstance;

    /** The application context; the older task classes read it. */
    public Context context;
    private SQLiteOpenHelper openHelper;
    private FrequentContactManager frequentContactManager;

    @Override
    public boolean onCreate() {
        context = getContext();
        // The open helper is the nested ProviderHelper of the older MailProvider class; this class
        // only runs statements through it.
        openHelper = new com.htc.android.mail.MailProvider.ProviderHelper(context);
        frequentContactManager = new FrequentContactManager(context);
        // The instance is published only after context, helper and manager are set, so callers of
        // current() get a provider that is ready to use.
        sInstance = this;
        return true;
    }

    /** The provider Android created in this process, or null before that. */
    public static MailProvider current() {
        return sInstance;
    }

    /** The context of this process's provider, or the application's before the provider exists. */
    public static Context appContext() {
        MailProvider provider = sInstance;
        // Before onCreate has run in this process, this falls back to
        // ActivityThread.currentApplication(), a hidden platform call.
        return provider != null ? provider.context : android.app.ActivityThread.currentApplication();
    }

    /** The DDL of mail.db, version DATABASE_VERSION. */
    public static void createTables(SQLiteDatabase db) {
        // _del defaults to -1, and the account and message filters in this class keep only rows
        // with _del = -1. Any other value therefore hides a row from those queries without
        // deleting it.
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT, _desc TEXT,"
                + " _emailaddress TEXT, _protocol INTEGER DEFAULT 0, _inserver TEXT, _inport INTEGER DEFAULT 0,"
                + " _outserver TEXT, _outport INTEGER DEFAULT 0, _username TEXT, _password TEXT,"
                + " _outusername TEXT, _outpassword TEXT, _useSSLin INTEGER DEFAULT 0, _useSSLout INTEGER DEFAULT 0,"
                + " _smtpauth INTEGER DEFAULT 0, _provider TEXT, _providerid INTEGER DEFAULT 0, _providerGroup TEXT,"
                + " _accountType TEXT, _flags INTEGER DEFAULT 0, _defaultaccount INTEGER DEFAULT 0,"
                + " _del INTEGER DEFAULT -1, _colorIdx INTEGER DEFAULT 0, _defaultfolderId INTEGER DEFAULT -1,"
                + " _trashfolderId INTEGER DEFAULT -1, _sentfolderId INTEGER DEFAULT -1,"
                + " _draftfolderId INTEGER DEFAULT -1, _outfolderId INTEGER DEFAULT -1,"
                + " _searchfolderId INTEGER DEFAULT -1, _trashfolder TEXT, _trashfoldertext TEXT,"
                + " _sentfolder TEXT, _sentfoldertext TEXT, _draftfolder TEXT, _draftfoldertext TEXT,"
                + " _fetchMailType INTEGER DEFAULT 0, _fetchMailNum INTEGER DEFAULT 0,"
                + " _fetchMailDays INTEGER DEFAULT 0, _sizelimit INTEGER DEFAULT 0, _enableSDsave INTEGER DEFAULT 0,"
                + " _peakonfrequency INTEGER DEFAULT 0, _peakofffrequency INTEGER DEFAULT 0, _peakdays INTEGER DEFAULT 0,"
                + " _peaktimestart INTEGER DEFAULT 0, _peaktimeend INTEGER DEFAULT 0,"
                + " _poll_frequency_number INTEGER DEFAULT 0, _syncWithServer INTEGER DEFAULT 0,"
                + " _deleteFromServer INTEGER DEFAULT 0, _replyWithText INTEGER DEFAULT 0,"
                + " _downloadMessageWhenScroll INTEGER DEFAULT 0, _alwaysBccMyself INTEGER DEFAULT 0,"
                + " _forward_with_attach INTEGER DEFAULT 0, _autoDownloadAttach INTEGER DEFAULT 0,"
                + " _autoDownloadOnWifi INTEGER DEFAULT 0, _showSubjectInPrimaryView INTEGER DEFAULT 0,"
                + " _refreshMailWhenOpenFolder INTEGER DEFAULT 0, _emailnotifications INTEGER DEFAULT 1,"
                + " _sound INTEGER DEFAULT 0, _vibrate INTEGER DEFAULT 0, _ringtone TEXT, _sortby INTEGER DEFAULT 0,"
                + " _filterby INTEGER DEFAULT 0, _fontSize INTEGER DEFAULT 0, _useSignature INTEGER DEFAULT 0,"
                + " _signature TEXT, _askBeforeDelete INTEGER DEFAULT 0, _previewLinesNumber INTEGER DEFAULT 0,"
                + " _threadedMail INTEGER DEFAULT 0, _accessToken TEXT, _refreshToken TEXT, _tokenType TEXT,"
                + " _expiresDate INTEGER DEFAULT 0, AccountVerify INTEGER DEFAULT 0, _easDomain TEXT,"
                + " _easSvrProtocol TEXT, _easHeartBeatInternal INTEGER DEFAULT 0,"
                + " _easMaxHeartBeatInternal INTEGER DEFAULT 0, _easDeviceID TEXT, _easDeviceType TEXT,"
                + " _nextfetchtime INTEGER DEFAULT 0, _easMailBodyType INTEGER DEFAULT 0, _easTruncationSize INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE mailboxs (_id INTEGER PRIMARY KEY AUTOINCREMENT, _account INTEGER,"
                + " _shortname TEXT, _decodename TEXT, _undecodename TEXT, _serverfolder INTEGER DEFAULT 0,"
                + " _defaultfolder INTEGER DEFAULT 0, _movegroup INTEGER DEFAULT 0, _showsender INTEGER DEFAULT 0,"
                + " _serverid TEXT, _parentid TEXT, _type INTEGER DEFAULT 0, _haschild INTEGER DEFAULT 0,"
                + " _noselect INTEGER DEFAULT 0, _existsize INTEGER DEFAULT 0, _lastuid TEXT, _minuid INTEGER DEFAULT 0,"
                + " _synckey TEXT DEFAULT '0', _enablesync INTEGER DEFAULT 0, _default_sync INTEGER DEFAULT 0,"
                + " _collectionId TEXT, _syncing INTEGER DEFAULT 0, _unread_count INTEGER DEFAULT 0,"
                + " _marked_unread_count INTEGER DEFAULT 0, _meeting_unread_count INTEGER DEFAULT 0,"
                + " _attached_unread_count INTEGER DEFAULT 0)");
        // One column string creates both messages and searchSvrMessages, so a column added here
        // appears in both tables.
        String messageColumns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _account INTEGER, _mailboxId INTEGER,"
                + " _uid TEXT, _messageid TEXT, _subject TEXT, _subjtype TEXT, _from TEXT,"
                + " _fromEmail TEXT, _to TEXT, _cc TEXT, _bcc TEXT, _replyTo TEXT, _toString TEXT, _ccString TEXT,"
                + " _bccString TEXT, _date TEXT, _internaldate INTEGER DEFAULT 0, _flags INTEGER DEFAULT 0,"
                + " _read INTEGER DEFAULT 0, _seen INTEGER DEFAULT 0, _importance INTEGER DEFAULT 1,"
                + " _mailAct INTEGER DEFAULT 0, _messageClass TEXT, _messageClassInt INTEGER DEFAULT 0,"
                + " _messagesize INTEGER DEFAULT 0, _incAttachment INTEGER DEFAULT 0, _preview TEXT,"
                + " _del INTEGER DEFAULT -1, _local INTEGER DEFAULT 0, _sync INTEGER DEFAULT 0,"
                + " _done INTEGER DEFAULT 0, _retryCount INTEGER DEFAULT 0, _readsize INTEGER DEFAULT 0,"
                + " _readtotalsize INTEGER DEFAULT 0, _downloadtotalsize INTEGER DEFAULT 0, _references TEXT,"
                + " _refMsgId TEXT, _smartCommand INTEGER DEFAULT 0, _group TEXT, _groupPseudo INTEGER DEFAULT 0,"
                + " _searchFromMailboxId INTEGER DEFAULT 0, _bodySearchIndex INTEGER DEFAULT 0,"
                + " _notaddTrack INTEGER DEFAULT 0, _organizer TEXT, _location TEXT, _startTime INTEGER DEFAULT 0,"
                + " _endTime INTEGER DEFAULT 0, _allDayEvent INTEGER DEFAULT 0, _globalObjId TEXT, _dtstamp TEXT,"
                + " _timezone TEXT, _sensitivity INTEGER DEFAULT 0, _responseRequested INTEGER DEFAULT 0,"
                + " _meetingResp INTEGER DEFAULT 0, _reminder INTEGER DEFAULT 0, _recurrenceId TEXT,"
                + " _recurrence_type INTEGER DEFAULT -1, _recurrence_interval INTEGER DEFAULT 0,"
                + " _recurrence_until TEXT, _recurrence_occurrences INTEGER DEFAULT 0,"
                + " _recurrence_dayofweek INTEGER DEFAULT 0, _recurrence_dayofmonth INTEGER DEFAULT 0,"
                + " _recurrence_weekofmonth INTEGER DEFAULT 0, _recurrence_monthofyear INTEGER DEFAULT 0,"
                + " _recur_start_date TEXT, _recur_regen INTEGER DEFAULT 0, _recur_dead_occur INTEGER DEFAULT 0,"
                + " _instanceType INTEGER DEFAULT 0, _calendarEventId INTEGER DEFAULT 0, _synckey TEXT)";
        db.execSQL("CREATE TABLE messages " + messageColumns);
        db.execSQL("CREATE TABLE searchSvrMessages " + messageColumns);
        // parts and searchSvrParts share this column string in the same way as the two message
        // tables.
        String partColumns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _message INTEGER, _account INTEGER,"
                + " _mailboxId INTEGER, _index TEXT, _filename TEXT, _filepath TEXT, _filesize INTEGER DEFAULT 0,"
                + " _mimetype TEXT, _contenttype INTEGER DEFAULT 0, _cid TEXT, _encode TEXT, _charset TEXT,"
                + " _text TEXT, _compressed_text BLOB, _flags INTEGER DEFAULT 0, _inline INTEGER DEFAULT 0,"
                + " _readsize INTEGER DEFAULT 0, _readtotalsize INTEGER DEFAULT 0,"
                + " _downloadtotalsize INTEGER DEFAULT 0, _filereference TEXT, _uuid TEXT, _meetingMailBody TEXT,"
                + " _uid TEXT, _retry_count INTEGER DEFAULT 0)";
        db.execSQL("CREATE TABLE parts " + partColumns);
        db.execSQL("CREATE TABLE searchSvrParts " + partColumns);
        db.execSQL("CREATE TABLE pending_requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, _accountId INTEGER,"
                + " _request INTEGER DEFAULT 0, _fromMailboxId INTEGER DEFAULT 0, _toMailboxId INTEGER DEFAULT 0,"
                + " _mailboxId INTEGER DEFAULT 0, _messageId INTEGER DEFAULT 0, _msgId TEXT, _uid TEXT, _param TEXT,"
                + " _retry_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, _accountid INTEGER,"
                + " _type INTEGER DEFAULT 0, _messageid INTEGER DEFAULT 0, _number INTEGER DEFAULT 0, _title TEXT,"
                + " _desc TEXT, _date INTEGER DEFAULT 0, _bigText TEXT)");
        db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY AUTOINCREMENT, _provider TEXT,"
                + " _providerGroup TEXT, _providerid INTEGER DEFAULT 0, _domain TEXT, _inprotocol INTEGER DEFAULT 0,"
                + " _inserver TEXT, _inport INTEGER DEFAULT 0, _outserver TEXT, _outport INTEGER DEFAULT 0,"
                + " _useSSLin INTEGER DEFAULT 0, _useSSLout INTEGER DEFAULT 0, _smtpauth INTEGER DEFAULT 0,"
                + " _description TEXT, _deleteNonExistMail INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, _tagName TEXT)");
        db.execSQL("CREATE TABLE messages_tags_relation (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _messageId INTEGER, _tagId INTEGER, _uid TEXT, _mailboxId INTEGER)");
        db.execSQL("CREATE TABLE easTracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, _accountId INTEGER,"
                + " _message INTEGER DEFAULT 0, _uid TEXT, _collectionId TEXT, _mailboxId INTEGER DEFAULT 0,"
                + " _synckey TEXT, _add INTEGER DEFAULT 0, _modify INTEGER DEFAULT 0, _delete INTEGER DEFAULT 0,"
                + " _move INTEGER DEFAULT 0, _param INTEGER DEFAULT 0, _meetingResp INTEGER DEFAULT 0,"
                + " _calendarEventId INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE peopleGroup (_id INTEGER PRIMARY KEY, title TEXT, sortorder INTEGER)");
        db.execSQL("CREATE TABLE peopleData (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, data TEXT)");

        // Servers of the one provider whose setup needs its row: OAuth sign-in (IMAP over TLS) finds
        // them, and its provider group, by domain. Other domains fall back to their own name.
        ContentValues gmail = new ContentValues();
        gmail.put("_provider", "Gmail");
        gmail.put("_providerGroup", "Gmail");
        gmail.put("_domain", "gmail.com");
        gmail.put("_description", "Gmail");
        gmail.put("_inprotocol", 2);
        gmail.put("_inserver", "imap.gmail.com");
        gmail.put("_inport", 993);
        gmail.put("_useSSLin", 1);
        gmail.put("_outserver", "smtp.gmail.com");
        gmail.put("_outport", 465);
        gmail.put("_useSSLout", 1);
        gmail.put("_smtpauth", 1);
        // The row is written only here, so only a freshly created database receives it.
        db.insert("providers", null, gmail);

        // These indexes serve the mailbox list sorted by date, the lookup of a message by account
        // and uid, and every parts-by-message query, including the message_delete trigger.
        db.execSQL("CREATE INDEX messages_mailbox ON messages (_mailboxId, _internaldate)");
        db.execSQL("CREATE INDEX messages_account_uid ON messages (_account, _uid)");
        db.execSQL("CREATE INDEX parts_message ON parts (_message)");

        // Rows that belong to a removed account, mailbox or message go with it.
        db.execSQL("CREATE TRIGGER account_delete AFTER DELETE ON accounts BEGIN"
                + " DELETE FROM mailboxs WHERE _account = old._id;"
                + " DELETE FROM messages WHERE _account = old._id;"
                + " DELETE FROM pending_requests WHERE _accountId = old._id;"
                + " DELETE FROM notification WHERE _accountid = old._id;"
                + " DELETE FROM easTracking WHERE _accountId = old._id; END");
        // Deleting a mailbox deletes its messages, and each of those deletes fires message_delete
        // in turn, so their parts and tag links go as well.
        db.execSQL("CREATE TRIGGER mailbox_delete AFTER DELETE ON mailboxs BEGIN"
                + " DELETE FROM messages WHERE _mailboxId = old._id; END");
        // Removes the parts and tag links of a deleted message, whether the delete came through
        // the provider or through another trigger.
        db.execSQL("CREATE TRIGGER message_delete AFTER DELETE ON messages BEGIN"
                + " DELETE FROM parts WHERE _message = old._id;"
                + " DELETE FROM messages_tags_relation WHERE _messageId = old._id; END");
        // Search results keep their own cascade, linking searchSvrParts to searchSvrMessages in
        // the same way parts are linked to messages.
        db.execSQL("CREATE TRIGGER search_message_delete AFTER DELETE ON searchSvrMessages BEGIN"
                + " DELETE FROM searchSvrParts WHERE _message = old._id; END");
    }

    /** Table of a matched URI. */
    private static String tableOf(int match) {
        // Every code not listed falls to the default, which is the messages table. That covers the
        // message, noNotify, messageIds, allMessagesWithAccount, moveMailCmd, MailFlag, summaries,
        // easMessages, allUnreadMail and summary paths.
        switch (match) {
            case ACCOUNTS: case ACCOUNT_ID: case DECRYPT_ACCOUNTS: case DECRYPT_ACCOUNT_ID:
                return "accounts";
            case MAILBOXES: case MAILBOX_ID:
                return "mailboxs";
            case PARTS: case PART_ID: case PARTS_MSG_ID: case EAS_PARTS:
                return "parts";
            case PENDING_REQUESTS: case PENDING_REQUEST_ID:
                return "pending_requests";
            case NOTIFICATION: case NOTIFICATION_ID:
                return "notification";
            case PROVIDERS: case PROVIDER_ID:
                return "providers";
            case TAGS: case TAG_ID:
                return "tags";
            case MESSAGES_TAGS: case MESSAGES_TAG_ID:
                return "messages_tags_relation";
            case EAS_TRACKING: case EAS_TRACKING_ID:
                return "easTracking";
            case SEARCH_SVR_MESSAGES: case SEARCH_SVR_MESSAGE_ID:
                return "searchSvrMessages";
            case SEARCH_SVR_PARTS:
                return "searchSvrParts";
            case PEOPLE_GROUP:
                return "peopleGroup";
            case PEOPLE_DATA:
                return "peopleData";
            // UriMatcher.NO_MATCH is -1, so an unknown URI throws here instead of reaching the
            // messages default.
            case -1:
                throw new IllegalArgumentException("Unknown URI");
            default:
                return "messages";
        }
    }

    /** The URI observers of a table are told about. */
    private static Uri notifyUriOf(String table) {
        // Tables without a contract URI, such as the search and people tables, notify baseUri with
        // the table name appended.
        switch (table) {
            case "accounts": return MailProviderContract.accounts;
            case "mailboxs": return MailProviderContract.mailboxes;
            case "messages": return MailProviderContract.messages;
            case "parts": return MailProviderContract.parts;
            case "pending_requests": return MailProviderContract.pendingRequests;
            case "notification": return MailProviderContract.notification;
            case "providers": return MailProviderContract.providerSettings;
            case "tags": return MailProviderContract.tags;
            case "messages_tags_relation": return MailProviderContract.messagesTagsRelation;
            case "easTracking": return MailProviderContract.easTracking;
            default: return Uri.withAppendedPath(MailProviderContract.baseUri, table);
        }
    }

    /**
     * The selection of a URI: its id segment, its mailbox, or its list filter, and the caller's.
     * The values of the URI's part go into args, ahead of the caller's selectionArgs.
     */
    private static String selectionOf(Uri uri, int match, String selection, String[] selectionArgs,
            ArrayList<String> args) {
        // where stays null for list URIs without a filter; then only the caller's selection is
        // used.
        String where = null;
        switch (match) {
            // Every single-row code takes its id from the last path segment; MailFlag/7 selects
            // _id = 7, just as messages/7 does.
            case ACCOUNT_ID: case DECRYPT_ACCOUNT_ID: case MAILBOX_ID: case MESSAGE_ID:
            case NO_NOTIFY_MESSAGE_ID: case MAIL_FLAG: case PART_ID: case PENDING_REQUEST_ID:
            case NOTIFICATION_ID: case PROVIDER_ID: case TAG_ID: case MESSAGES_TAG_ID:
            case EAS_TRACKING_ID: case SEARCH_SVR_MESSAGE_ID:
                where = "_id = ?";
                args.add(Long.toString(ContentUris.parseId(uri)));
                break;
            // partsMsgId/N selects all parts of message N, not the part with id N.
            case PARTS_MSG_ID:
                where = "_message = ?";
                args.add(Long.toString(ContentUris.parseId(uri)));
                break;
            case SUMMARIES_MAILBOX:
                where = "_mailboxId = ?";
                args.add(Long.toString(ContentUris.parseId(uri)));
                break;
            // A fixed filter with no arguments: unread, live mails of live accounts only.
            case ALL_UNREAD_MAIL:
                where = "_read = 0 AND _del = -1 AND _account IN (SELECT _id FROM accounts WHERE _del = -1)";
                break;
            case SUMMARY: case SUMMARY_FILTER: case SUMMARY_MARK_STAR:
                where = summarySelection(uri, match, args);
                break;
            default:
                break;
        }
        // Arguments taken from the URI were added first, and the caller's arguments follow,
        // matching the order of the placeholders. Example: messages/7 with "_read = ?" and {"0"}
        // gives "_id = ? AND (_read = ?)" bound to ["7", "0"].
        if (selectionArgs != null) {
            java.util.Collections.addAll(args, selectionArgs);
        }
        if (where == null) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot escape the
        // URI's own condition.
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /**
     * content://mail/summary/account/A/mailbox/M[/filter]: the message list of mailbox M of account
     * A. Account Long.MAX_VALUE stands for every account; mailbox "all messages" for every mailbox,
     * "inbox and sent" for the inboxes and sent folders, and a default folder of the combined
     * account for that folder of every account. The filters "unread" and "markStar" keep unread or
     * starred mails, plus those the readSeq and extraWhere parameters name; searchStatement narrows
     * the list further.
     */
    private static String summarySelection(Uri uri, int match, ArrayList<String> args) {
        // Path segments are summary, account, A, mailbox, M and then the optional filter, so A is
        // at index 2, M at index 4 and the filter at index 5.
        List<String> segments = uri.getPathSegments();
        long accountId = Long.parseLong(segments.get(2));
        long mailboxId = Long.parseLong(segments.get(4));
        StringBuilder where = new StringBuilder("messages._del = -1");
        // Long.MAX_VALUE as the account means the combined account: every live account instead of
        // one bound id.
        if (accountId != Long.MAX_VALUE) {
            where.append(" AND messages._account = ?");
            args.add(Long.toString(accountId));
        } else {
            where.append(" AND messages._account IN (SELECT _id FROM accounts WHERE _del = -1)");
        }
        if (mailboxId == INBOX_AND_SENT_MAILBOX) {
            where.append(" AND messages._mailboxId IN (SELECT _id FROM mailboxs WHERE _defaultfolder IN (")
                    .append(INBOX_FOLDER).append(", ").append(SENT_FOLDER).append("))");
        } else if (mailboxId != ALL_MESSAGES_MAILBOX) {
            // Only the combined account uses this mapping. For example, mailbox Long.MAX_VALUE - 2
            // gives combined = 2 and selects every mailbox whose _defaultfolder is
            // COMBINED_FOLDER_TYPES[2]. An ordinary small id gives a huge combined value and falls
            // through to the next branches.
            long combined = Long.MAX_VALUE - mailboxId;
            if (accountId == Long.MAX_VALUE && combined >= 0 && combined < Mailbox.COMBINED_FOLDER_TYPES.length) {
                where.append(" AND messages._mailboxId IN (SELECT _id FROM mailboxs WHERE _defaultfolder = ")
                        .append(Mailbox.COMBINED_FOLDER_TYPES[(int) combined]).append(")");
            } else if (accountId == Long.MAX_VALUE) {
                where.append(" AND (messages._mailboxId = ?"
                        + " OR messages._mailboxId IN (SELECT _id FROM mailboxs WHERE _defaultfolder <> 0"
                        + " AND _defaultfolder = (SELECT _defaultfolder FROM mailboxs WHERE _id = ?)))");
                // In the combined account, an ordinary mailbox also brings in every mailbox with
                // the same nonzero _defaultfolder. The id is bound twice, once for each
                // placeholder.
                args.add(Long.toString(mailboxId));
                args.add(Long.toString(mailboxId));
            } else {
                where.append(" AND messages._mailboxId = ?");
                args.add(Long.toString(mailboxId));
            }
        }
        String filter = null;
        if (match == SUMMARY_MARK_STAR) {
            // The markStar list keeps mails whose _flags is exactly 2, so a row with that bit
            // combined with other flags is not kept.
            filter = "messages._flags = 2";
        } else if (match == SUMMARY_FILTER && "unread".equals(segments.get(5))) {
            filter = "messages._read = 0";
        }
        // A filtered list also keeps the mails named by readSeq and the rows matching extraWhere.
        // These are ORed with the filter, and the whole group is ANDed onto the account and
        // mailbox condition.
        if (filter != null) {
            StringBuilder keep = new StringBuilder(filter);
            String readSeq = uri.getQueryParameter("readSeq");
            if (!TextUtils.isEmpty(readSeq)) {
                StringBuilder ids = new StringBuilder();
                // Example: readSeq "5, 9,x" binds 5 and 9 and drops x, adding "OR messages._id IN
                // (?,?)".
                for (String id : readSeq.split(",")) {
                    id = id.trim();
                    // TextUtils.isDigitsOnly returns true for "", so the length check is what
                    // drops empty entries such as the one from a trailing comma.
                    if (TextUtils.isDigitsOnly(id) && id.length() > 0) {
                        ids.append(ids.length() > 0 ? ",?" : "?");
                        args.add(id);
                    }
                }
                if (ids.length() > 0) {
                    keep.append(" OR messages._id IN (").append(ids).append(")");
                }
            }
            String extraWhere = uri.getQueryParameter("extraWhere");
            if (!TextUtils.isEmpty(extraWhere)) {
                // extraWhere is spliced in as SQL text with no bound arguments, so it must carry
                // its own literals.
                keep.append(" OR (").append(extraWhere).append(")");
            }
            where.append(" AND (").append(keep).append(")");
        }
        String searchStatement = uri.getQueryParameter("searchStatement");
        // searchStatement is also spliced in as SQL text. It applies to every summary URI, with or
        // without a filter.
        if (!TextUtils.isEmpty(searchStatement)) {
            where.append(" AND (").append(searchStatement).append(")");
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (frequentContactManager.isFrequentContactUri(uri)) {
            return frequentContactManager.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        int match = uriMatcher.match(uri);
        String table = tableOf(match);
        // allUnreadMail without a projection returns the shared message projection instead of
        // every column.
        if (match == ALL_UNREAD_MAIL && projection == null) {
            projection = com.htc.lib1.mail.MailUtils.MESSAGE_PROJECTION;
        }
        SQLiteDatabase db = openHelper.getReadableDatabase();
        ArrayList<String> args = new ArrayList<String>();
        String where = selectionOf(uri, match, selection, selectionArgs, args);
        Cursor cursor = db.query(table, projection, where, args.toArray(new String[0]),
                null, null, sortOrder);
        // Only the decryptAccounts paths return clear-text values. The plain accounts paths return
        // the stored values as they are.
        if (match == DECRYPT_ACCOUNTS || match == DECRYPT_ACCOUNT_ID) {
            cursor = decryptPasswords(cursor);
        }
        // Cursors watch the table's URI, which notifyChange signals for every write through this
        // provider except noNotify writes. The copied cursor from decryptPasswords is registered
        // the same way.
        cursor.setNotificationUri(context.getContentResolver(), notifyUriOf(table));
        return cursor;
    }

    /** A copy of an accounts cursor with its encrypted values (passwords, tokens) in clear text. */
    private Cursor decryptPasswords(Cursor cursor) {
        // Keeps every column name and value type. Only text values that MailUtils.isEncrypted
        // recognizes are replaced by their decrypted form. The source cursor is closed even if
        // decryption throws.
        String[] names = cursor.getColumnNames();
        android.database.MatrixCursor copy = new android.database.MatrixCursor(names, cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
                        default:
                            String value = cursor.getString(i);
                            row[i] = MailUtils.isEncrypted(value) ? MailUtils.decrypt(context, value) : value;
                            break;
                    }
                }
                copy.addRow(row);
            }
        } finally {
            cursor.close();
        }
        return copy;
    }

    @Override
    public String getType(Uri uri) {
        if (frequentContactManager.isFrequentContactUri(uri)) {
            return frequentContactManager.getType(uri);
        }
        int match = uriMatcher.match(uri);
        String table = tableOf(match);
        switch (match) {
            case ACCOUNT_ID: case MAILBOX_ID: case MESSAGE_ID: case NO_NOTIFY_MESSAGE_ID: case MAIL_FLAG:
            case PART_ID: case PENDING_REQUEST_ID: case NOTIFICATION_ID: case PROVIDER_ID: case TAG_ID:
            case MESSAGES_TAG_ID: case EAS_TRACKING_ID: case SEARCH_SVR_MESSAGE_ID: case DECRYPT_ACCOUNT_ID:
                // Single-row codes give an item type, for example
                // vnd.android.cursor.item/mail-messages for messages/7. partsMsgId is a directory
                // type because it can match many parts.
                return "vnd.android.cursor.item/mail-" + table;
            default:
                return "vnd.android.cursor.dir/mail-" + table;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (frequentContactManager.isFrequentContactUri(uri)) {
            return frequentContactManager.insert(uri, values);
        }
        int match = uriMatcher.match(uri);
        String table = tableOf(match);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The insert and the default-account cleanup commit together, or neither does.
        db.beginTransaction();
        long id;
        try {
            // insertOrThrow raises an SQLException on failure instead of returning -1, so the
            // transaction ends without success and no notification is sent.
            id = db.insertOrThrow(table, null, values);
            if ("accounts".equals(table)) {
                keepOneDefaultAccount(db, id, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifying after endTransaction means observers that re-query see the committed row.
        notifyChange(table, match);
        // The returned URI uses the table's notify URI, so an insert through noNotifyMessages
        // still returns a messages/id URI.
        return ContentUris.withAppendedId(notifyUriOf(table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (frequentContactManager.isFrequentContactUri(uri)) {
            return frequentContactManager.update(uri, values, selection, selectionArgs);
        }
        int match = uriMatcher.match(uri);
        String table = tableOf(match);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ArrayList<String> args = new ArrayList<String>();
        String where = selectionOf(uri, match, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        int count;
        db.beginTransaction();
        try {
            count = db.update(table, values, where, whereArgs);
            // If an update sets _defaultaccount to 1, the first matching row keeps the flag and
            // every other account loses it. Example: "_id IN (3,5)" with _defaultaccount = 1 may
            // leave only 3 as default.
            if ("accounts".equals(table) && count > 0) {
                Integer isDefault = values.getAsInteger("_defaultaccount");
                if (isDefault != null && isDefault == 1) {
                    // The query reuses the update's where and args, so it finds the same rows that
                    // were just changed.
                    Cursor c = db.query(table, new String[] {"_id"}, where, whereArgs, null, null, null);
                    try {
                        if (c.moveToFirst()) {
                            keepOneDefaultAccount(db, c.getLong(0), values);
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // An update that changed no rows sends no notification.
        if (count > 0) {
            notifyChange(table, match);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (frequentContactManager.isFrequentContactUri(uri)) {
            return frequentContactManager.delete2(uri, selection, selectionArgs);
        }
        int match = uriMatcher.match(uri);
        String table = tableOf(match);
        ArrayList<String> args = new ArrayList<String>();
        String where = selectionOf(uri, match, selection, selectionArgs, args);
        // No explicit transaction is needed: the delete and the rows its triggers remove happen in
        // one statement.
        int count = openHelper.getWritableDatabase().delete(table, where, args.toArray(new String[0]));
        if (count > 0) {
            notifyChange(table, match);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The insert, update and delete calls made for each operation open nested transactions
            // on this same database. A failure in any of them leaves the outer transaction
            // unsuccessful, and the whole batch rolls back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** A new or updated account with _defaultaccount = 1 takes the flag from every other account. */
    private static void keepOneDefaultAccount(SQLiteDatabase db, long id, ContentValues values) {
        // Nothing happens unless the values set _defaultaccount to exactly 1. Example: saving
        // account 3 as default sets _defaultaccount to 0 on every account whose id is not 3.
        Integer isDefault = values.getAsInteger("_defaultaccount");
        if (isDefault != null && isDefault == 1) {
            ContentValues clear = new ContentValues();
            clear.put("_defaultaccount", 0);
            db.update("accounts", clear, "_id <> ?", new String[] {Long.toString(id)});
        }
    }

    private void notifyChange(String table, int match) {
        // The noNotify paths skip every notification, including the derived ones below.
        if (match == NO_NOTIFY_MESSAGES || match == NO_NOTIFY_MESSAGE_ID) {
            return;
        }
        android.content.ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(notifyUriOf(table), null, false);
        if ("messages".equals(table) || "mailboxs".equals(table)) {
            resolver.notifyChange(MailProviderContract.messageIds, null, false);
            resolver.notifyChange(SUMMARY_URI, null, false);
        } else if ("accounts".equals(table)) {
            // Account writes additionally signal the account-switcher URI.
            resolver.notifyChange(MailProviderContract.accountSwitcherChanged, null, false);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // Every method shares one result Bundle; a method name not listed returns null instead of
        // an empty Bundle.
        SQLiteDatabase db = openHelper.getReadableDatabase();
        switch (method) {
            case "GET_PID":
                result.putInt("pid", Process.myPid());
                break;
            case "GET_ACCOUNTPOOL":
                result.putParcelable("accountPool", AccountPool.getInstance(context));
                break;
            case "GET_ACCOUNTPOOL_SETTER":
                result.putParcelable("accountPool", AccountPool.getInstance(context).createSetter());
                break;
            case "GET_ACCOUNT_COUNT": {
                // With no extras or no type, protocol is -1 and every live account is counted;
                // otherwise only live accounts of that protocol are counted.
                int protocol = extras != null ? extras.getInt("type", -1) : -1;
                result.putInt("accountCount", (int) (protocol >= 0
                        ? DatabaseUtils.queryNumEntries(db, "accounts", "_del = -1 AND _protocol = ?",
                                new String[] {Integer.toString(protocol)})
                        : DatabaseUtils.queryNumEntries(db, "accounts", "_del = -1")));
                break;
            }
            case "CONTAINS_EXCHANGE":
                result.putBoolean("exists", DatabaseUtils.queryNumEntries(db, "accounts",
                        "_del = -1 AND _protocol = 4") > 0);
                break;
            case "CONTAINS_EXCHANGE_EXCLUDE_WINDOWS_LIVE":
                // ifnull makes a null _accountType compare as '', so such accounts count as not
                // excluded. A plain NULL <> ? would be null and drop them.
                result.putBoolean("exists", DatabaseUtils.queryNumEntries(db, "accounts",
                        "_del = -1 AND _protocol = 4 AND ifnull(_accountType, '') <> ?",
                        new String[] {"com.htc.android.windowslive"}) > 0);
                break;
            case "GET_EXCHANGE_LARGEST_PROTOCOL": {
                // Keeps the highest _easSvrProtocol among live protocol-4 accounts, compared as
                // numbers: "12.1" beats "2.5", although it would lose as text. With no such
                // account the answer is null.
                String version = null;
                Cursor c = db.query("accounts", new String[] {"_easSvrProtocol"},
                        "_del = -1 AND _protocol = 4 AND _easSvrProtocol IS NOT NULL", null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        String v = c.getString(0);
                        // A value that is not a number counts as 0, and on a tie the first value
                        // read is kept.
                        if (version == null || parseVersion(v) > parseVersion(version)) {
                            version = v;
                        }
                    }
                } finally {
                    c.close();
                }
                result.putString("version", version);
                break;
            }
            case "GET_SHAREDPREFERENCES_VALUE":
                getPreferenceValues(extras, result);
                break;
            case "PUT_SHAREDPREFERENCES_VALUE":
                putPreferenceValue(extras);
                break;
            case "REMOVE_SHAREDPREFERENCES_VALUE":
                removePreferenceValues(extras);
                break;
            default:
                return null;
        }
        return result;
    }

    private static double parseVersion(String version) {
        try {
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private SharedPreferences preferences(Bundle extras) {
        // One preference file per SP_NAME, with provider_ in front; a missing SP_NAME yields the
        // file "provider_null".
        return context.getSharedPreferences(SP_PREFIX + extras.getString("SP_NAME"), Context.MODE_PRIVATE);
    }

    /**
     * One value (SP_KEY, SP_TYPE 1 int, 2 long, 3 string, 4 boolean, answered under SP_VALUE) or
     * several (one Bundle of keys and defaults per type, answered in a Bundle of the same name).
     */
    private void getPreferenceValues(Bundle extras, Bundle result) {
        SharedPreferences prefs = preferences(extras);
        // If SP_KEY is given, one value is answered and the method returns early, so any key
        // bundles in the same call are ignored.
        String key = extras.getString("SP_KEY");
        if (key != null) {
            // A missing SP_TYPE reads as 0, so it and type 3 both fall to the string branch.
            switch (extras.getInt("SP_TYPE")) {
                case 1:
                    result.putInt("SP_VALUE", prefs.getInt(key, extras.getInt("SP_DEFAULT_VALUE")));
                    break;
                case 2:
                    result.putLong("SP_VALUE", prefs.getLong(key, extras.getLong("SP_DEFAULT_VALUE")));
                    break;
                case 4:
                    result.putBoolean("SP_VALUE", prefs.getBoolean(key, extras.getBoolean("SP_DEFAULT_VALUE")));
                    break;
                default:
                    result.putString("SP_VALUE", prefs.getString(key, extras.getString("SP_DEFAULT_VALUE")));
                    break;
            }
            return;
        }
        // Each key bundle maps key names to defaults. The answer is a bundle of the same name
        // holding the stored value, or the given default, for each key.
        Bundle strings = extras.getBundle("SP_KEY_ARRAY_STRING");
        if (strings != null) {
            Bundle out = new Bundle();
            for (String k : strings.keySet()) out.putString(k, prefs.getString(k, strings.getString(k)));
            result.putBundle("SP_KEY_ARRAY_STRING", out);
        }
        Bundle ints = extras.getBundle("SP_KEY_ARRAY_INT");
        if (ints != null) {
            Bundle out = new Bundle();
            for (String k : ints.keySet()) out.putInt(k, prefs.getInt(k, ints.getInt(k)));
            result.putBundle("SP_KEY_ARRAY_INT", out);
        }
        Bundle longs = extras.getBundle("SP_KEY_ARRAY_LONG");
        if (longs != null) {
            Bundle out = new Bundle();
            for (String k : longs.keySet()) out.putLong(k, prefs.getLong(k, longs.getLong(k)));
            result.putBundle("SP_KEY_ARRAY_LONG", out);
        }
        Bundle floats = extras.getBundle("SP_KEY_ARRAY_FLOAT");
        if (floats != null) {
            Bundle out = new Bundle();
            for (String k : floats.keySet()) out.putFloat(k, prefs.getFloat(k, floats.getFloat(k)));
            result.putBundle("SP_KEY_ARRAY_FLOAT", out);
        }
        Bundle booleans = extras.getBundle("SP_KEY_ARRAY_BOOLEAN");
        if (booleans != null) {
            Bundle out = new Bundle();
            for (String k : booleans.keySet()) out.putBoolean(k, prefs.getBoolean(k, booleans.getBoolean(k)));
            result.putBundle("SP_KEY_ARRAY_BOOLEAN", out);
        }
    }

    private void putPreferenceValue(Bundle extras) {
        SharedPreferences.Editor editor = preferences(extras).edit();
        String key = extras.getString("SP_KEY");
        // Only int, long, boolean and string values can be written one at a time; SP_TYPE 3 and
        // any unlisted type write a string.
        switch (extras.getInt("SP_TYPE")) {
            case 1: editor.putInt(key, extras.getInt("SP_VALUE")); break;
            case 2: editor.putLong(key, extras.getLong("SP_VALUE")); break;
            case 4: editor.putBoolean(key, extras.getBoolean("SP_VALUE")); break;
            default: editor.putString(key, extras.getString("SP_VALUE")); break;
        }
        // commit writes synchronously, so a GET that runs after this call returns in the same
        // process reads the new value.
        editor.commit();
    }

    private void removePreferenceValues(Bundle extras) {
        SharedPreferences.Editor editor = preferences(extras).edit();
        String key = extras.getString("SP_KEY");
        if (key != null) {
            editor.remove(key);
        }
        // SP_KEY and SP_KEY_ARRAY can both be given in one call; all of the named keys are removed
        // in a single commit.
        ArrayList<String> keys = extras.getStringArrayList("SP_KEY_ARRAY");
        if (keys != null) {
            for (String k : keys) editor.remove(k);
        }
        editor.commit();
    }
}
