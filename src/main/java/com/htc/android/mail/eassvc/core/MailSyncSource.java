/*
 * Keeps an Exchange account's mail in step with the server over ActiveSync and runs the single
 * mail operations. syncMail runs FolderSync first when there is no folder sync key or no folder
 * rows. It then sends the queued meeting responses and runs syncFolder for each chosen folder;
 * syncFolder loops Sync rounds and writes messages and parts rows through the content resolver.
 * Each server call is built with WbxmlSerializer, sent by postRaw, which registers the HttpPost so
 * it can be aborted, and read back as a WbxmlParser whose non-1 Status values StatusConverter
 * turns into exceptions. Per-folder sync keys live in the mailbox rows and the account's folder
 * key in the shared ExchangeSyncSources, while lookback and default-folder choices live in a
 * Properties file that each setter rewrites. failed turns errors into numeric codes, but a demand
 * to provision is always rethrown to the controller.
 */
package com.htc.android.mail.eassvc.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.CollectionManager;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.FolderSpecs;
import com.htc.android.mail.eassvc.account.FolderSync;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.core.contact.SyncParams;
import com.htc.android.mail.eassvc.core.contact.SyncRequest;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.android.mail.eassvc.pim.EASMailSearchResult;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.sender.MailResendHelper;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The Exchange mail of an account: its folders (FolderSync, kept in the mail provider's mailboxs
 * table with their sync keys), the mail of each folder (Sync, into messages and parts, sending the
 * read, flag and delete changes the tracking table holds), and the mail operations: body and
 * attachment fetch (ItemOperations), SendMail, MoveItems, MeetingResponse, EmptyFolderContents and
 * mailbox Search. The folder sync key is the account's (ExchangeSyncSources.folderSyncKey); the
 * folders chosen for sync and the lookback options are kept in eas_mail.prefs.
 */
public class MailSyncSource extends BaseSyncSource {
    /**
     * Tag passed with the account to EasLog for each warning and error written by this class.
     */
    private static final String TAG = "MailSyncSource";

    /** One mail folder with its sync settings. */
    public static class MailboxInfo extends ContactSyncTags.Mailbox {
        /**
         * The lookback in force: the folder's own option when it is 0 or more, else the default
         * option, as getMailboxInfos resolves it.
         */
        public int syncLookback;
        public int syncInterval;
        /**
         * The raw _enablesync column; syncEnabled is the same column read as non-zero.
         */
        public int flags;
    }

    /**
     * Shared per-account state: the folder sync key, the policy key, the HTTP client and the other
     * sources that FolderSync also updates. It is null for the settings-only constructor, so only
     * the settings methods suit that form.
     */
    protected final ExchangeSyncSources sources;
    /**
     * Cache of eas_mail.prefs; each setter changes it and then rewrites the whole file through
     * saveMailPrefs.
     */
    private final File mailPrefsFile;
    private final Properties mailPrefs = new Properties();
    /**
     * Held only for other code to set and read; volatile so a change made on one thread is seen on
     * another.
     */
    private volatile boolean deleteMailPending;

    public MailSyncSource(Context ctx, ExchangeAccount account, ExchangeSyncSources sources, EASAppSvc.DelayMsgQueue queue) {
        // Type 3 is the mail source, the same number EasRequest uses for mail syncs.
        super(ctx, account, 3, MailProviderContract.AUTHORITY, queue);
        this.sources = sources;
        File dir = AccountBuilder.getAccountDir(ctx, account.accountId);
        // Both files sit in the account's own directory, so each account keeps its own sync state
        // and mail settings.
        prefsFile = new File(dir, "eas_mailsrc.prefs");
        mailPrefsFile = new File(dir, "eas_mail.prefs");
        // The settings are loaded before initialize() runs, so they are in place for whatever it
        // reads.
        loadMailPrefs();
        initialize();
    }

    /** The mail settings alone, as the backup agent saves them: eas_mail.prefs of the config dir. */
    public MailSyncSource(Context ctx) {
        // No account and no queue: this form only points at the settings file and loads nothing
        // into mailPrefs.
        super(ctx, null, 3, MailProviderContract.AUTHORITY, null);
        this.sources = null;
        // The config directory is used instead of an account directory, giving one fixed path for
        // the backed-up file.
        mailPrefsFile = new File(ctx.getDir("config", Context.MODE_PRIVATE), "eas_mail.prefs");
    }

    /** The text of the settings file, which restore writes back as it is; the flag changes nothing here. */
    public String getXMLDataString(boolean flag) throws java.io.IOException {
        // readAllBytes throws an IOException when the file is missing, and the caller gets that
        // exception.
        return new String(java.nio.file.Files.readAllBytes(mailPrefsFile.toPath()), "UTF-8");
    }

    /** The mail provider is part of this app. */
    public static boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public boolean isProviderAvailable(Context ctx) {
        return true;
    }

    // ---------------------------------------------------------------- settings

    private void loadMailPrefs() {
        // With no file, every getter gives its default, for example lookback 3 and no default
        // folders.
        if (!mailPrefsFile.exists()) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(mailPrefsFile);
            try {
                mailPrefs.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A damaged or unreadable file is only logged; any pairs that loaded before the
            // failure stay in use.
            EasLog.warn(TAG, account, "loadMailPrefs: " + e);
        }
    }

    /**
     * synchronized so that setters on two threads don't write the file at the same time; the whole
     * Properties set is rewritten on each save.
     */
    private synchronized void saveMailPrefs() {
        try {
            // mkdirs covers the first save, when the account directory may not exist yet.
            mailPrefsFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(mailPrefsFile);
            try {
                mailPrefs.store(out, null);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // A failed save is only logged; the new value stays in memory for this run but is not
            // on disk.
            EasLog.warn(TAG, account, "saveMailPrefs: " + e);
        }
    }

    /** Lookback (FilterType) of the folders without their own option; 3 is one week. */
    public int getDefaultSyncOption() {
        // parseInt throws NumberFormatException if the stored text is not a number.
        return Integer.parseInt(mailPrefs.getProperty("defaultSyncOption", "3"));
    }

    public void setDefaultSyncOption(int option) {
        mailPrefs.setProperty("defaultSyncOption", String.valueOf(option));
        saveMailPrefs();
    }

    /** The folder's own lookback, or -1 when it follows the default. */
    public int getMailboxSyncOption(String serverId) {
        // The key is "syncOption." plus the server id, so folder 5 is stored as syncOption.5; a
        // folder with no entry gives -1.
        return Integer.parseInt(mailPrefs.getProperty("syncOption." + serverId, "-1"));
    }

    public void setMailboxSyncOption(String serverId, int option) {
        mailPrefs.setProperty("syncOption." + serverId, String.valueOf(option));
        saveMailPrefs();
    }

    public int getSyncWindow() {
        // Uses only the default lookback; per-folder options are not considered here.
        return getDefaultSyncOption();
    }

    /** Names of the folders synced by default (besides the Inbox). */
    public String[] getDefaultMailboxNames() {
        String names = mailPrefs.getProperty("defaultMailboxes", "");
        // Stored as one newline-joined string; an empty value gives an empty array, because split
        // would give one empty name.
        return names.length() == 0 ? new String[0] : names.split("\n");
    }

    public void setDefaultMailboxes(String[] names) {
        // A null array clears the stored list.
        mailPrefs.setProperty("defaultMailboxes", names == null ? "" : TextUtils.join("\n", names));
        saveMailPrefs();
    }

    public boolean isDeleteMailPending() {
        return deleteMailPending;
    }

    public void setDeleteMailPending(boolean pending) {
        deleteMailPending = pending;
    }

    // ---------------------------------------------------------------- folders

    public ArrayList<MailboxInfo> getMailboxes() {
        // Same as getMailboxInfos, so each call queries the provider again.
        return getMailboxInfos();
    }

    /** The account's folders as the provider holds them. */
    public ArrayList<MailboxInfo> getMailboxInfos() {
        ArrayList<MailboxInfo> list = new ArrayList<MailboxInfo>();
        // Only this account's rows, ordered by _id.
        Cursor c = context.getContentResolver().query(MailProviderContract.mailboxes,
                new String[] {"_id", "_serverid", "_parentid", "_shortname", "_type", "_synckey", "_enablesync", "_default_sync"},
                "_account=?", new String[] {String.valueOf(account.accountId)}, "_id");
        // A null cursor gives an empty list, and syncMail treats an empty list as a reason to run
        // FolderSync.
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                MailboxInfo m = new MailboxInfo();
                m.id = c.getLong(0);
                m.serverId = c.getString(1);
                m.parentId = c.getString(2);
                m.displayName = c.getString(3);
                m.type = c.getInt(4);
                // A null key means the folder was never synced; "0" makes its next Sync an initial
                // one.
                m.syncKey = c.isNull(5) ? "0" : c.getString(5);
                m.flags = c.getInt(6);
                m.syncEnabled = c.getInt(6) != 0;
                m.syncOption = getMailboxSyncOption(m.serverId);
                // For example, option -1 with default 3 gives lookback 3, and option 5 gives 5.
                m.syncLookback = m.syncOption >= 0 ? m.syncOption : getDefaultSyncOption();
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Runs a linear search over a fresh provider query on each call and returns null when no row
     * has that server id.
     */
    private MailboxInfo findMailbox(String serverId) {
        for (MailboxInfo m : getMailboxInfos()) {
            if (m.serverId != null && m.serverId.equals(serverId)) {
                return m;
            }
        }
        return null;
    }

    /** Server ids of the folders that sync: the Inbox, the default ones and those enabled. */
    public String[] getFolderIds() {
        ArrayList<String> ids = new ArrayList<String>();
        String[] names = getDefaultMailboxNames();
        for (MailboxInfo m : getMailboxInfos()) {
            // Rows without a server id are skipped, since Sync needs one as the collection id.
            if (TextUtils.isEmpty(m.serverId)) {
                continue;
            }
            boolean isDefault = false;
            for (String n : names) {
                // A folder counts as default when its display name equals any stored default name.
                isDefault |= n.equals(m.displayName);
            }
            // Type 2 is the Inbox in FolderSync numbering, so the Inbox syncs whatever its flags
            // say.
            if (m.type == 2 || m.syncEnabled || isDefault) {
                ids.add(m.serverId);
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * FolderSync: applies the folder changes since the account's folder sync key to the mail
     * folders, the contacts folders and the calendar and tasks collections. Returns 0 on success,
     * else the error code.
     */
    public int syncFolders(boolean keepSyncInfo) {
        try {
            // An empty or missing key is sent as "0", which asks the server for the whole folder
            // list.
            String key = TextUtils.isEmpty(sources.folderSyncKey) ? "0" : sources.folderSyncKey;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlSerializer s = new WbxmlSerializer();
            // Code page 7 is FolderHierarchy, the page that holds FolderSync's tags.
            s.setCodePage(7, ContactSyncTags.folderHierarchyPage);
            s.setOutput(out, null);
            s.startDocument("UTF-8", null);
            s.startTag(null, "FolderSync").startTag(null, "SyncKey").text(key).endTag(null, "SyncKey");
            s.endDocument();
            WbxmlParser p = post("FolderSync", out.toByteArray(), null);
            ArrayList<FolderSync.FolderEntry> adds = new ArrayList<FolderSync.FolderEntry>();
            ArrayList<FolderSync.FolderEntry> changes = new ArrayList<FolderSync.FolderEntry>();
            ArrayList<FolderSync.FolderEntry> deletes = new ArrayList<FolderSync.FolderEntry>();
            // The old key is kept if the answer carries no SyncKey element.
            String newKey = key;
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = p.getName();
                if ("Status".equals(name)) {
                    String status = p.nextText();
                    // Any status other than 1 throws through StatusConverter, and the catch below
                    // turns it into the returned code.
                    if (!"1".equals(status)) {
                        if ("9".equals(status)) {
                            // the server lost our folder state: start over
                            sources.folderSyncKey = "0";
                            sources.writeGlobalInfo();
                        }
                        StatusConverter.throwForStatus(EasCommand.CMD_Folder_Sync, status);
                    }
                } else if ("SyncKey".equals(name)) {
                    newKey = p.nextText();
                } else if ("Add".equals(name) || "Update".equals(name) || "Delete".equals(name)) {
                    // readElements turns the element's children into a name-to-value map, so the
                    // loop goes on after the whole Add, Update or Delete element.
                    HashMap<String, Object> values = readElements(p);
                    // Each entry goes into the list named by its element; Update entries go into
                    // changes.
                    FolderSync.FolderEntry e = new FolderSync.FolderEntry();
                    e.sourceId = (String) values.get("ServerId");
                    e.parentId = (String) values.get("ParentId");
                    e.displayName = (String) values.get("DisplayName");
                    e.folderType = (String) values.get("Type");
                    ("Add".equals(name) ? adds : "Update".equals(name) ? changes : deletes).add(e);
                }
            }
            // The changes are applied before the new key is stored, so if applying throws, the old
            // key stays and the same changes come again next time.
            applyFolderChanges("0".equals(key), adds, changes, deletes);
            sources.folderSyncKey = newKey;
            sources.writeGlobalInfo();
            return 0;
        } catch (Exception e) {
            return failed("syncFolders", e);
        }
    }

    private static boolean isMailType(String type) {
        // Types 1 to 6 and 12 count as mail folders; for example "2" is mail and "7" is not.
        int t = CollectionManager.parseFolderTypeOrDefault(type);
        return t == 1 || (t >= 2 && t <= 6) || t == 12;
    }

    private void applyFolderChanges(boolean initial, ArrayList<FolderSync.FolderEntry> adds,
            ArrayList<FolderSync.FolderEntry> changes, ArrayList<FolderSync.FolderEntry> deletes) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<FolderSpecs.FolderInfo> mailFolders = new ArrayList<FolderSpecs.FolderInfo>();
        for (FolderSync.FolderEntry e : adds) {
            if (isMailType(e.folderType)) {
                FolderSpecs.FolderInfo f = new FolderSpecs.FolderInfo();
                f.serverId = e.sourceId;
                f.parentId = e.parentId;
                f.displayName = e.displayName;
                f.hierarchyName = e.displayName;
                f.type = e.folderType;
                // Only the Inbox, type "2", is marked to sync by default.
                f.defaultSync = "2".equals(e.folderType);
                mailFolders.add(f);
            } else if ("7".equals(e.folderType) && sources.mailSource != null) {
                sources.mailSource.setColId(e.sourceId);
            } else if ("8".equals(e.folderType) && sources.taskSource != null) {
                sources.taskSource.setCollectionId(e.sourceId);
                sources.taskSource.saveState();
            }
        }
        if (!mailFolders.isEmpty()) {
            CollectionManager manager = new CollectionManager(account.accountId, context);
            manager.updateMailboxSyncFlags(mailFolders);
            // On an initial FolderSync (the sent key was 0) the mail folder list is built anew
            // with initMailboxs; otherwise the new folders are added to those already stored.
            if (initial) {
                manager.initMailboxs(mailFolders);
            } else {
                manager.addMailbox(mailFolders);
            }
        }
        // For mail folders only the names and the parent change; the row is found by account and
        // server id, and the type is not touched.
        for (FolderSync.FolderEntry e : changes) {
            if (isMailType(e.folderType)) {
                ContentValues v = new ContentValues();
                v.put("_shortname", e.displayName);
                v.put("_undecodename", e.displayName);
                v.put("_decodename", e.displayName);
                v.put("_parentid", e.parentId);
                cr.update(MailProviderContract.mailboxes, v, "_account=? AND _serverid=?",
                        new String[] {String.valueOf(account.accountId), e.sourceId});
            }
        }
        for (FolderSync.FolderEntry e : deletes) {
            // Deletes use findMailbox, so only folders that exist as mail rows are touched; their
            // messages are removed before the folder row.
            MailboxInfo m = findMailbox(e.sourceId);
            if (m != null) {
                cr.delete(MailProviderContract.messages, "_mailboxId=?", new String[] {String.valueOf(m.id)});
                cr.delete(ContentUris.withAppendedId(MailProviderContract.mailboxes, m.id), null, null);
            }
        }
        if (sources.contactSource != null) {
            // All three lists, mail entries included, are also passed to the contact source.
            sources.contactSource.updateFolderChanges(adds, changes, deletes, null);
        }
    }

    // ---------------------------------------------------------------- mail sync

    /** Syncs the given folders (all syncing folders when null). True when every folder synced. */
    public boolean syncMail(String[] collectionIds, EasRequest request) {
        prepare();
        boolean ok = true;
        int errorCode = 0;
        try {
            // FolderSync comes first when there is no folder key or no folder rows, because
            // syncFolder needs the mailbox rows to find each collection.
            if (TextUtils.isEmpty(sources.folderSyncKey) || "0".equals(sources.folderSyncKey) || getMailboxInfos().isEmpty()) {
                int r = syncFolders(false);
                // A failed FolderSync ends the whole run with that error code.
                if (r != 0) {
                    throw new SyncException(r, "FolderSync failed");
                }
            }
            // Queued meeting responses go out before any folder is synced.
            sendMeetingResponses();
            String[] ids = collectionIds != null ? collectionIds : getFolderIds();
            for (String id : ids) {
                // Checked before each folder so that a stop request takes effect between folders.
                checkStopRequested();
                if (request != null && request.params != null) {
                    // The running folder id is written into the request's params so the holder of
                    // the request can see which folder is being synced.
                    request.params.putString("parameter.collection_id_running", id);
                }
                syncFolder(id);
            }
        } catch (SyncException e) {
            // A demand to provision is rethrown so the controller can provision and retry; any
            // other error only marks this run as failed.
            if (RequestController.needsProvision(e)) {
                throw e;
            }
            ok = false;
            errorCode = e.getErrorCode();
            EasLog.error(TAG, account, "syncMail: " + e);
        } catch (Exception e) {
            ok = false;
            // Non-sync exceptions are mapped to a SyncException only to get their error code.
            errorCode = SyncManager.toSyncException(e).getErrorCode();
            EasLog.error(TAG, account, "syncMail: " + e);
        } finally {
            // This runs on every exit, a rethrown provision demand included: status 0 on success,
            // 1 on failure, with the error code.
            lastSyncInfo.lastSyncTime = System.currentTimeMillis();
            lastSyncInfo.status = ok ? 0 : 1;
            lastSyncInfo.result = lastSyncInfo.status;
            lastSyncInfo.errorCode = errorCode;
            savePrefsFile();
        }
        return ok;
    }

    /** Sends the meeting responses the tracking table holds; each one the server took is dropped. */
    private void sendMeetingResponses() {
        // A response the server refused stays in the table and is sent again on the next call.
        MailResendHelper tracker = new MailResendHelper(context, account);
        try {
            for (ContactSyncTags.MeetingResp r : tracker.getMeetingResp2()) {
                if (respondMeeting(r.collectionId, r.uid, r.meetingResp)) {
                    tracker.deleteMeetingResp(account.accountId, r.collectionId, r.uid, r.meetingResp);
                }
            }
        } finally {
            tracker.release();
        }
    }

    /** Syncs one folder until the server has nothing more. */
    void syncFolder(String collectionId) throws Exception {
        MailboxInfo box = findMailbox(collectionId);
        if (box == null) {
            // An id with no mailbox row stops this folder with an error; syncMail catches it and
            // marks the run as failed.
            throw new SyncException(724, "Unknown folder " + collectionId);
        }
        MailResendHelper tracker = new MailResendHelper(context, account);
        try {
            String key = box.syncKey == null ? "0" : box.syncKey;
            // At most 100 rounds per call, so a server that keeps reporting MoreAvailable cannot
            // hold the loop open forever.
            for (int round = 0; round < 100; round++) {
                checkStopRequested();
                ArrayList<ContactSyncTags.TrackingChange> changes = new ArrayList<ContactSyncTags.TrackingChange>();
                ArrayList<String> deletes = new ArrayList<String>();
                boolean initial = "0".equals(key);
                // An initial sync (key 0) sends no local changes; with a key, the folder's pending
                // read, flag and delete changes go with the request.
                if (!initial) {
                    tracker.getDeviceChangeList(collectionId, changes, deletes);
                }
                // The folder's own option takes priority; -1 falls back to the default lookback.
                int lookback = box.syncOption >= 0 ? box.syncOption : getDefaultSyncOption();
                // Math.max keeps the item count at 1 or more.
                SyncParams params = new SyncParams(EasCommand.CMD_Mail_Sync, sources, key, collectionId, box.type,
                        !initial, deletes, changes, false, false, Math.max(1, maxItems), lookback);
                byte[] body = new SyncRequest(params).buildXml();
                WbxmlParser p = post("Sync", body, null);
                String newKey = key;
                boolean more = false;
                // An empty answer yields a null parser and there is nothing to apply.
                if (p != null) {
                    while (p.next() != XmlPullParser.END_DOCUMENT) {
                        if (p.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String name = p.getName();
                        // Depth 4 or less keeps to the top-level and collection Status; the
                        // per-item Status values in Responses sit deeper and are skipped.
                        if ("Status".equals(name) && p.getDepth() <= 4) {
                            String status = p.nextText();
                            // Status 3 first stores key 0 on the row, so after the exception the
                            // next sync of this folder starts over.
                            if ("3".equals(status)) {
                                updateMailboxKey(box.id, "0");
                            }
                            if (!"1".equals(status)) {
                                StatusConverter.throwForStatus(EasCommand.CMD_Mail_Sync, status);
                            }
                        } else if ("SyncKey".equals(name)) {
                            newKey = p.nextText();
                        } else if ("MoreAvailable".equals(name)) {
                            more = true;
                        } else if ("Add".equals(name) || "Change".equals(name) || "Delete".equals(name) || "SoftDelete".equals(name)) {
                            // Depth 5 is Sync/Collections/Collection/Commands/command, so only the
                            // server's commands are applied and not Responses elements of the same
                            // names.
                            if (p.getDepth() == 5) {
                                applyMailCommand(box, name, readElements(p));
                            }
                        }
                    }
                }
                // Sent changes leave the tracking table only after the answer was read without an
                // exception, so a failed round sends them again.
                if (!changes.isEmpty() || !deletes.isEmpty()) {
                    tracker.deleteDeviceChangeList(collectionId, changes, deletes, null);
                }
                // Each round's key is saved as soon as it arrives, so a later failure resumes from
                // this point.
                updateMailboxKey(box.id, newKey);
                key = newKey;
                // An initial round always continues, since a key-0 Sync mainly returns a key;
                // later rounds continue while MoreAvailable was seen. For example, key 0 gets K1
                // and loops, then K1 gets K2 without MoreAvailable and the loop stops.
                if (!(initial || more)) {
                    break;
                }
            }
        } finally {
            tracker.release();
        }
    }

    private void updateMailboxKey(long mailboxId, String key) {
        ContentValues v = new ContentValues();
        v.put("_synckey", key);
        context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.mailboxes, mailboxId), v, null, null);
    }

    /**
     * Matches on account and server uid; returns -1 when there is no cursor or no such row.
     */
    private long findMessage(long mailboxId, String uid) {
        Cursor c = context.getContentResolver().query(MailProviderContract.messages, new String[] {"_id"},
                "_account=? AND _uid=?", new String[] {String.valueOf(account.accountId), uid}, null);
        if (c == null) {
            return -1L;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void applyMailCommand(MailboxInfo box, String command, HashMap<String, Object> item) {
        ContentResolver cr = context.getContentResolver();
        String uid = (String) item.get("ServerId");
        Object appData = item.get("ApplicationData");
        // A missing or non-map ApplicationData becomes an empty map, so Delete and Change still
        // work from ServerId alone.
        HashMap<String, Object> data = appData instanceof HashMap ? (HashMap<String, Object>) appData : new HashMap<String, Object>();
        long id = uid == null ? -1L : findMessage(box.id, uid);
        // Delete and SoftDelete remove the parts and then the message; an unknown uid is ignored.
        if ("Delete".equals(command) || "SoftDelete".equals(command)) {
            if (id > 0) {
                cr.delete(MailProviderContract.parts, "_message=?", new String[] {String.valueOf(id)});
                cr.delete(ContentUris.withAppendedId(MailProviderContract.messages, id), null, null);
            }
            return;
        }
        ContentValues v = new ContentValues();
        if (data.containsKey("Read")) {
            // Read is stored as 1 only for "1"; any other value is stored as 0.
            v.put("_read", "1".equals(data.get("Read")) ? 1 : 0);
        }
        Object flag = data.get("Flag");
        // A Flag with children carries FlagStatus; a Flag that is not a map is stored as 0.
        if (flag instanceof HashMap) {
            Object status = ((HashMap<String, Object>) flag).get("FlagStatus");
            // parseInt throws on a non-numeric status, and that fails the folder's sync.
            v.put("_flags", status == null ? 0 : Integer.parseInt((String) status));
        } else if (flag != null) {
            v.put("_flags", 0);
        }
        if ("Change".equals(command)) {
            // A Change only updates read and flag, and only when the mail is known and at least
            // one of them was present.
            if (id > 0 && v.size() > 0) {
                cr.update(ContentUris.withAppendedId(MailProviderContract.messages, id), v, null, null);
            }
            return;
        }
        // Add builds the full row; if the uid is already stored, the row is updated below instead
        // of inserted.
        v.put("_account", account.accountId);
        v.put("_mailboxId", box.id);
        v.put("_uid", uid);
        v.put("_subject", str(data.get("Subject")));
        String from = str(data.get("From"));
        v.put("_from", from);
        v.put("_fromEmail", emailOf(from));
        v.put("_to", str(data.get("To")));
        v.put("_toString", str(data.get("DisplayTo")));
        v.put("_cc", str(data.get("Cc")));
        v.put("_replyTo", str(data.get("ReplyTo")));
        String date = str(data.get("DateReceived"));
        v.put("_date", date);
        // _date keeps the server's text and _internaldate the parsed milliseconds, which are 0
        // when the text can't be read.
        v.put("_internaldate", parseDate(date));
        if (data.containsKey("Importance")) {
            // An empty or non-numeric Importance makes parseInt throw.
            v.put("_importance", Integer.parseInt(str(data.get("Importance"))));
        }
        // A mail with no MessageClass is stored as a plain note, IPM.Note.
        String messageClass = data.containsKey("MessageClass") ? str(data.get("MessageClass")) : "IPM.Note";
        v.put("_messageClass", messageClass);
        v.put("_messageClassInt", ContactSyncTags.getMessageClassInt(messageClass));
        Object meeting = data.get("MeetingRequest");
        if (meeting instanceof HashMap) { // an invitation: what the read screen and its answer (MeetingRequest) read
            // Only String values are copied, each into the column at the same index in the second
            // array.
            String[] names = {"AllDayEvent", "StartTime", "EndTime", "DtStamp", "Location", "Organizer", "GlobalObjId",
                    "TimeZone", "InstanceType", "Reminder", "Sensitivity", "RecurrenceId"};
            String[] columns = {"_allDayEvent", "_startTime", "_endTime", "_dtstamp", "_location", "_organizer", "_globalObjId",
                    "_timezone", "_instanceType", "_reminder", "_sensitivity", "_recurrenceId"};
            for (int i = 0; i < names.length; i++) {
                Object value = ((HashMap<String, Object>) meeting).get(names[i]);
                if (value instanceof String) {
                    v.put(columns[i], (String) value);
                }
            }
        }
        v.put("_del", -1);
        String text = null;
        String mimeType = "text/plain";
        int size = 0;
        boolean truncated = false;
        Object bodyValue = data.get("Body");
        // A map Body is the AirSyncBase form: Type 2 means HTML, EstimatedDataSize is the full
        // size and Truncated marks partial text. A plain string Body is taken as text, with its
        // length as the size.
        if (bodyValue instanceof HashMap) {
            HashMap<String, Object> body = (HashMap<String, Object>) bodyValue;
            text = str(body.get("Data"));
            mimeType = "2".equals(body.get("Type")) ? "text/html" : "text/plain";
            // For example, 500 characters of Data with EstimatedDataSize 12000 give size 12000;
            // with no estimate the size would be 500.
            size = body.containsKey("EstimatedDataSize") ? Integer.parseInt(str(body.get("EstimatedDataSize"))) : text.length();
            truncated = "1".equals(body.get("Truncated"));
        } else if (bodyValue != null) {
            text = str(bodyValue);
            size = text.length();
        }
        v.put("_messagesize", size);
        if (text != null) {
            // HTML tags are replaced by spaces for the preview, and the preview is cut to 200
            // characters.
            String plain = "text/html".equals(mimeType) ? text.replaceAll("<[^>]*>", " ") : text;
            v.put("_preview", plain.length() > 200 ? plain.substring(0, 200) : plain);
        }
        ArrayList<HashMap<String, Object>> attachments = attachmentsOf(data);
        v.put("_incAttachment", attachments.isEmpty() ? 0 : 1);
        Uri uri;
        // A known mail has its row updated and its old parts deleted, so the parts written below
        // replace them.
        if (id > 0) {
            cr.update(ContentUris.withAppendedId(MailProviderContract.messages, id), v, null, null);
            uri = ContentUris.withAppendedId(MailProviderContract.messages, id);
            cr.delete(MailProviderContract.parts, "_message=?", new String[] {String.valueOf(id)});
        } else {
            uri = cr.insert(MailProviderContract.messages, v);
        }
        // A failed insert gives a null Uri, and then no parts are written.
        if (uri == null) {
            return;
        }
        long messageId = ContentUris.parseId(uri);
        if (text != null) {
            ContentValues part = new ContentValues();
            part.put("_message", messageId);
            part.put("_account", account.accountId);
            part.put("_mailboxId", box.id);
            // The text body is always part index 1 and attachments take 2, 3 and so on;
            // fetchMailBody depends on this when it updates _index 1.
            part.put("_index", "1");
            part.put("_mimetype", mimeType);
            part.put("_text", text);
            part.put("_filesize", size);
            part.put("_readsize", text.length());
            // A truncated body records the full size as its total; for example, 500 of 12000 gives
            // readsize 500 and total 12000.
            part.put("_readtotalsize", truncated ? size : text.length());
            part.put("_uid", uid);
            cr.insert(MailProviderContract.parts, part);
        }
        int index = 2;
        for (HashMap<String, Object> a : attachments) {
            ContentValues part = new ContentValues();
            part.put("_message", messageId);
            part.put("_account", account.accountId);
            part.put("_mailboxId", box.id);
            part.put("_index", String.valueOf(index++));
            // DisplayName, EstimatedDataSize and FileReference are the AirSyncBase names; AttName
            // and AttSize are the older ones, used when the newer names are absent.
            part.put("_filename", str(a.containsKey("DisplayName") ? a.get("DisplayName") : a.get("AttName")));
            String attSize = str(a.containsKey("EstimatedDataSize") ? a.get("EstimatedDataSize") : a.get("AttSize"));
            // An empty size becomes 0, and a non-numeric one throws.
            part.put("_filesize", attSize.length() == 0 ? 0 : Long.parseLong(attSize));
            part.put("_filereference", str(a.containsKey("FileReference") ? a.get("FileReference") : a.get("AttName")));
            part.put("_cid", str(a.get("ContentId")));
            part.put("_inline", "1".equals(a.get("IsInline")) ? 1 : 0);
            part.put("_uid", uid);
            cr.insert(MailProviderContract.parts, part);
        }
        // Only newly inserted mails are announced.
        if (id <= 0) {
            notifyItemAdded(messageId);
        }
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, Object>> attachmentsOf(HashMap<String, Object> data) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Object atts = data.get("Attachments");
        // Attachment may be one map or a list of maps; other values are skipped.
        if (atts instanceof HashMap) {
            Object a = ((HashMap<String, Object>) atts).get("Attachment");
            if (a instanceof HashMap) {
                list.add((HashMap<String, Object>) a);
            } else if (a instanceof ArrayList) {
                for (Object o : (ArrayList<Object>) a) {
                    if (o instanceof HashMap) {
                        list.add((HashMap<String, Object>) o);
                    }
                }
            }
        }
        return list;
    }

    private static String str(Object o) {
        // Any non-String value, null included, becomes an empty string, so the provider never gets
        // null from here.
        return o instanceof String ? (String) o : "";
    }

    static String emailOf(String address) {
        if (address == null) {
            return "";
        }
        int lt = address.lastIndexOf('<');
        int gt = address.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            return address.substring(lt + 1, gt).trim();
        }
        return address.replace("\"", "").trim();
    }

    /** An ActiveSync date ("2024-01-31T08:00:00.000Z") in ms, 0 when unreadable. */
    static long parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0L;
        }
        // The patterns are tried in order (with milliseconds, without them, then the compact
        // form), and the first one that parses wins.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyyMMdd'T'HHmmss'Z'"};
        for (String pattern : patterns) {
            try {
                // SimpleDateFormat isn't thread-safe, so a new one per call lets this static
                // method run on any thread.
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                // Parsed as UTC, to match the trailing Z.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(date).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return 0L;
    }

    /**
     * The output has the same shape as the first pattern of parseDate, in UTC; for example, 0
     * gives 1970-01-01T00:00:00.000Z.
     */
    static String formatDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * POSTs a command and gives a parser over the answer, or null for an empty answer. The post is
     * kept in state (when given) so that it can be aborted.
     */
    WbxmlParser post(String command, byte[] body, RequestController.RequestState state) throws Exception {
        // An empty body gives null, and each caller tests for it before reading.
        byte[] answer = postRaw(command, body, null, state);
        return answer.length == 0 ? null : SyncManager.parse(answer);
    }

    byte[] postRaw(String command, byte[] body, String contentType, RequestController.RequestState state) throws Exception {
        return postRaw(command, null, body, contentType, state);
    }

    private byte[] postRaw(String command, String extraQuery, byte[] body, String contentType, RequestController.RequestState state) throws Exception {
        // Each post carries the account's current policy key.
        HttpPost post = SyncManager.createPost(account, command, sources.policyKey, extraQuery);
        if (contentType != null) {
            post.setHeader("Content-Type", contentType);
        }
        post.setEntity(new ByteArrayEntity(body));
        if (state != null) {
            // Kept in the state so that a cancel on another thread can abort this post.
            state.httpPost = post;
        }
        // Registered with the parent for the call's duration; the finally clears it even when
        // execute or checkResponse throws.
        setRequest(post);
        try {
            HttpResponse response = SyncManager.execute(context, account, sources.getHttpClient(), post);
            // checkResponse throws for a bad HTTP answer before the body is read.
            SyncManager.checkResponse(context, account, response);
            return SyncManager.readBody(response);
        } finally {
            setRequest(null);
        }
    }

    /** Logs a failed operation and gives its error code; a demand to provision goes on to the controller. */
    private int failed(String operation, Exception e) {
        // Any exception is first mapped to a SyncException so that its error code can be returned.
        SyncException se = SyncManager.toSyncException(e);
        if (RequestController.needsProvision(se)) {
            throw se;
        }
        EasLog.error(TAG, account, operation + ": " + se);
        return se.getErrorCode();
    }

    /** Throws for a Status other than 1 in the answer, by the given command's rules. */
    private static void checkStatus(WbxmlParser p, EasCommand command) throws Exception {
        // Reads to the end of the answer; the first Status other than 1 throws, so later ones are
        // not checked.
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && "Status".equals(p.getName())) {
                String status = p.nextText();
                if (!"1".equals(status)) {
                    StatusConverter.throwForStatus(command, status);
                }
            }
        }
    }

    // ---------------------------------------------------------------- operations

    /**
     * Fetches the whole body of a mail (ItemOperations Fetch) into its text part. type is the
     * AirSyncBase body type (1 text, 2 HTML, 4 MIME). Returns 0 on success, else the error code.
     */
    public int fetchMailBody(String collectionId, String uid, int type, long truncationSize, int allOrNone,
            RequestController.RequestState state) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Code page 20 is ItemOperations; tags with the AirSync or AirSyncBase namespace
            // switch to those pages.
            WbxmlSerializer s = SyncManager.serializer(out, 20);
            s.startTag(null, "ItemOperations").startTag(null, "Fetch");
            s.startTag(null, "Store").text("Mailbox").endTag(null, "Store");
            s.startTag(ContactSyncTags.AIRSYNC_NS, "CollectionId").text(collectionId).endTag(null, "CollectionId");
            s.startTag(ContactSyncTags.AIRSYNC_NS, "ServerId").text(uid).endTag(null, "ServerId");
            s.startTag(null, "Options");
            s.startTag(ContactSyncTags.AIRSYNCBASE_NS, "BodyPreference");
            // A type of 0 or less asks for plain text, type 1.
            s.startTag(null, "Type").text(String.valueOf(type <= 0 ? 1 : type)).endTag(null, "Type");
            if (truncationSize > 0) {
                s.startTag(null, "TruncationSize").text(String.valueOf(truncationSize)).endTag(null, "TruncationSize");
            }
            if (allOrNone > 0) {
                s.startTag(null, "AllOrNone").text("1").endTag(null, "AllOrNone");
            }
            s.endTag(null, "BodyPreference");
            s.endDocument();
            WbxmlParser p = post("ItemOperations", out.toByteArray(), state);
            String data = null;
            // Starts as the requested type; a Type in the answer replaces it.
            String bodyType = String.valueOf(type);
            while (p != null && p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("Status".equals(p.getName())) {
                    String status = p.nextText();
                    if (!"1".equals(status)) {
                        StatusConverter.throwForStatus(EasCommand.CMD_Fetch_Mail_Item_Item_Operation, status);
                    }
                } else if ("Type".equals(p.getName())) {
                    bodyType = p.nextText();
                } else if ("Data".equals(p.getName())) {
                    data = p.nextText();
                }
            }
            if (data == null) {
                // An answer with no Data counts as a failure and returns this code.
                return 751;
            }
            // Looked up by uid across the whole account.
            long messageId = findMessage(-1L, uid);
            if (messageId > 0) {
                ContentResolver cr = context.getContentResolver();
                ContentValues part = new ContentValues();
                part.put("_text", data);
                part.put("_mimetype", "2".equals(bodyType) ? "text/html" : "text/plain");
                // Both sizes become the fetched length, so the stored body counts as complete.
                part.put("_readsize", data.length());
                part.put("_readtotalsize", data.length());
                // Updates the text part, _index '1'; if there is none, a new part is inserted with
                // message, account, index and uid.
                int n = cr.update(MailProviderContract.parts, part, "_message=? AND _index='1'", new String[] {String.valueOf(messageId)});
                if (n == 0) {
                    part.put("_message", messageId);
                    part.put("_account", account.accountId);
                    part.put("_index", "1");
                    part.put("_uid", uid);
                    cr.insert(MailProviderContract.parts, part);
                }
            }
            return 0;
        } catch (Exception e) {
            return failed("fetchMailBody", e);
        }
    }

    private File attachmentFile(String fileReference) {
        File dir = new File(AccountBuilder.getAccountDir(context, account.accountId), "attachments");
        // The file name is the URI-encoded FileReference, so slashes and other reserved characters
        // are escaped and the file stays inside the attachments folder.
        return new File(dir, Uri.encode(fileReference));
    }

    public boolean hasAttachmentFile(String fileReference) {
        return fileReference != null && attachmentFile(fileReference).exists();
    }

    /**
     * Downloads an attachment (ItemOperations Fetch of its FileReference) to the account's
     * attachment folder and records the file in its part. Returns 0 on success, else the error
     * code.
     */
    public int fetchAttachment(long messageId, long partId, String fileReference, String fileName,
            RequestController.RequestState state) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlSerializer s = SyncManager.serializer(out, 20);
            s.startTag(null, "ItemOperations").startTag(null, "Fetch");
            s.startTag(null, "Store").text("Mailbox").endTag(null, "Store");
            s.startTag(ContactSyncTags.AIRSYNCBASE_NS, "FileReference").text(fileReference).endTag(null, "FileReference");
            s.endDocument();
            WbxmlParser p = post("ItemOperations", out.toByteArray(), state);
            byte[] data = null;
            while (p != null && p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("Status".equals(p.getName())) {
                    String status = p.nextText();
                    if (!"1".equals(status)) {
                        StatusConverter.throwForStatus(EasCommand.CMD_Item_Operation_Fetch_Attach, status);
                    }
                } else if ("Data".equals(p.getName())) {
                    // Data arrives base64-encoded inside the WBXML and is decoded to the file's
                    // bytes; if several Data elements appear, the last one wins.
                    data = Base64.decode(p.nextText(), Base64.DEFAULT);
                }
            }
            if (data == null) {
                return 751;
            }
            File file = attachmentFile(fileReference);
            // mkdirs covers the first download for this account.
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            ContentValues v = new ContentValues();
            v.put("_filepath", file.getAbsolutePath());
            v.put("_downloadtotalsize", data.length);
            v.put("_readtotalsize", data.length);
            if (fileName != null) {
                v.put("_filename", fileName);
            }
            // With a part id, that row is updated; otherwise the part is found by message id and
            // file reference.
            if (partId > 0) {
                context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.parts, partId), v, null, null);
            } else {
                context.getContentResolver().update(MailProviderContract.parts, v, "_message=? AND _filereference=?",
                        new String[] {String.valueOf(messageId), fileReference});
            }
            return 0;
        } catch (Exception e) {
            return failed("fetchAttachment", e);
        }
    }

    /**
     * Sends a draft: its MIME (built from the message row and its parts) goes with SendMail
     * (WBXML ComposeMail from 14.0, raw message/rfc822 before). Returns 1 when the server took it,
     * else the error code; the sent draft leaves the outbox.
     */
    public int sendMail(long draftId, boolean saveInSent) {
        try {
            sendMeetingResponses(); // a meeting's answer mail goes after its MeetingResponse
            byte[] mime = buildMime(draftId);
            if (mime == null) {
                return 751;
            }
            // This account field, compared with 14.0, picks the WBXML ComposeMail form; below it
            // the raw MIME is posted, with SaveInSent in the query string.
            if (account.timeZoneOffset >= 14.0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                WbxmlSerializer s = SyncManager.serializer(out, 21);
                s.startTag(null, "SendMail");
                // The ClientId joins the draft id and the current milliseconds, so each try gets
                // its own id.
                s.startTag(null, "ClientId").text("SendMail-" + draftId + "-" + System.currentTimeMillis()).endTag(null, "ClientId");
                if (saveInSent) {
                    // SaveInSentItems is an empty tag; its presence alone asks the server to keep
                    // a copy.
                    s.startTag(null, "SaveInSentItems").endTag(null, "SaveInSentItems");
                }
                // The MIME is sent as opaque bytes, not as a string, so the 8-bit text and the
                // base64 parts pass unchanged.
                s.startTag(null, "Mime").opaque(mime).endTag(null, "Mime");
                s.endDocument();
                byte[] answer = postRaw("SendMail", out.toByteArray(), null, null);
                if (answer.length > 0) {
                    // Only a non-empty answer is checked; an empty one counts as success.
                    checkStatus(SyncManager.parse(answer), EasCommand.CMD_Mail_Sync);
                }
            } else {
                postRaw("SendMail", saveInSent ? "&SaveInSent=T" : null, mime, "message/rfc822", null);
            }
            // The draft's parts and row are deleted only after the server took it; on any
            // exception the draft stays in the outbox.
            context.getContentResolver().delete(MailProviderContract.parts, "_message=?", new String[] {String.valueOf(draftId)});
            context.getContentResolver().delete(ContentUris.withAppendedId(MailProviderContract.messages, draftId), null, null);
            // Success is 1 here, unlike the 0 that the fetch methods return.
            return 1;
        } catch (Exception e) {
            // the engine counts the tries (_retryCount) of the mail left in the outbox
            return failed("sendMail", e);
        }
    }

    /** The RFC 822 form of a stored message: its headers, text and file attachments. */
    byte[] buildMime(long messageId) throws Exception {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ContentUris.withAppendedId(MailProviderContract.messages, messageId),
                new String[] {"_from", "_to", "_cc", "_bcc", "_subject", "_messageid"}, null, null, null);
        if (c == null) {
            return null;
        }
        StringBuilder head = new StringBuilder();
        try {
            // A missing row gives null, which sendMail treats as a failure.
            if (!c.moveToFirst()) {
                return null;
            }
            String from = c.getString(0);
            // An empty From falls back to the account's address.
            head.append("From: ").append(TextUtils.isEmpty(from) ? account.emailAddress : from).append("\r\n");
            appendHeader(head, "To", c.getString(1));
            appendHeader(head, "Cc", c.getString(2));
            appendHeader(head, "Bcc", c.getString(3));
            appendHeader(head, "Subject", c.getString(4));
            appendHeader(head, "Message-ID", c.getString(5));
        } finally {
            c.close();
        }
        // The Date header is the build time in the device's time zone, with a numeric offset.
        head.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
        head.append("MIME-Version: 1.0\r\n");
        String text = "";
        String textType = "text/plain";
        ArrayList<String[]> files = new ArrayList<String[]>();
        Cursor parts = cr.query(MailProviderContract.parts, new String[] {"_text", "_mimetype", "_filename", "_filepath"},
                "_message=?", new String[] {String.valueOf(messageId)}, "_index");
        if (parts != null) {
            try {
                // Parts with a file path are attachments; of the others that have text, the last
                // one by _index becomes the body.
                while (parts.moveToNext()) {
                    String path = parts.getString(3);
                    if (!TextUtils.isEmpty(path)) {
                        files.add(new String[] {parts.getString(2), path, parts.getString(1)});
                    } else if (parts.getString(0) != null) {
                        text = parts.getString(0);
                        textType = parts.getString(1) != null ? parts.getString(1) : "text/plain";
                    }
                }
            } finally {
                parts.close();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no attachments the message is a single part of 8-bit UTF-8 text.
        if (files.isEmpty()) {
            head.append("Content-Type: ").append(textType).append("; charset=utf-8\r\n");
            head.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            out.write(text.getBytes("UTF-8"));
            return out.toByteArray();
        }
        // The boundary joins the message id and the current milliseconds, so it differs between
        // sends.
        String boundary = "--=_Part_" + messageId + "_" + System.currentTimeMillis();
        head.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Type: ").append(textType).append("; charset=utf-8\r\n");
        head.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(text.getBytes("UTF-8"));
        for (String[] f : files) {
            // Each file is read whole into memory; a missing file throws and the send fails.
            byte[] content = java.nio.file.Files.readAllBytes(new File(f[1]).toPath());
            StringBuilder h = new StringBuilder("\r\n--").append(boundary).append("\r\n");
            // The type falls back to application/octet-stream when the part has none.
            h.append("Content-Type: ").append(f[2] == null ? "application/octet-stream" : f[2]).append("; name=\"").append(f[0]).append("\"\r\n");
            h.append("Content-Disposition: attachment; filename=\"").append(f[0]).append("\"\r\n");
            h.append("Content-Transfer-Encoding: base64\r\n\r\n");
            out.write(h.toString().getBytes("UTF-8"));
            // Base64.CRLF breaks the encoded text into lines ending in CRLF, as MIME expects.
            out.write(Base64.encode(content, Base64.CRLF));
        }
        // The closing boundary ends with two extra dashes.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static void appendHeader(StringBuilder sb, String name, String value) {
        // Empty or null values leave their header out.
        if (!TextUtils.isEmpty(value)) {
            sb.append(name).append(": ").append(value).append("\r\n");
        }
    }

    /**
     * Answers a meeting request (MeetingResponse: 1 accept, 2 tentative, 3 decline); true when the
     * server took it.
     */
    public boolean respondMeeting(String collectionId, String requestId, int response) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Code page 8 is MeetingResponse.
            WbxmlSerializer s = SyncManager.serializer(out, 8);
            s.startTag(null, "MeetingResponse").startTag(null, "Request");
            s.startTag(null, "UserResponse").text(String.valueOf(response)).endTag(null, "UserResponse");
            s.startTag(null, "CollectionId").text(collectionId).endTag(null, "CollectionId");
            s.startTag(null, "RequestId").text(requestId).endTag(null, "RequestId");
            s.endDocument();
            WbxmlParser p = post("MeetingResponse", out.toByteArray(), null);
            if (p != null) {
                checkStatus(p, EasCommand.CMD_Meeting_Response);
            }
            // An empty answer is taken as success.
            return true;
        } catch (Exception e) {
            // The error code is not used; the caller only gets false, and a demand to provision
            // still throws out of failed.
            failed("respondMeeting", e);
            return false;
        }
    }

    /** Empties a folder on the server (ItemOperations EmptyFolderContents) and here. */
    public boolean emptyFolder(String collectionId, boolean deleteSubFolders) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlSerializer s = SyncManager.serializer(out, 20);
            s.startTag(null, "ItemOperations").startTag(null, "EmptyFolderContents");
            s.startTag(ContactSyncTags.AIRSYNC_NS, "CollectionId").text(collectionId).endTag(null, "CollectionId");
            if (deleteSubFolders) {
                // DeleteSubFolders is an empty flag tag inside Options.
                s.startTag(null, "Options").startTag(null, "DeleteSubFolders").endTag(null, "DeleteSubFolders").endTag(null, "Options");
            }
            s.endDocument();
            WbxmlParser p = post("ItemOperations", out.toByteArray(), null);
            if (p != null) {
                checkStatus(p, EasCommand.CMD_Empty_Folder);
            }
            // Local messages are deleted only after the server call passed its status check.
            MailboxInfo box = findMailbox(collectionId);
            if (box != null) {
                context.getContentResolver().delete(MailProviderContract.messages, "_mailboxId=?", new String[] {String.valueOf(box.id)});
            }
            return true;
        } catch (Exception e) {
            failed("emptyFolder", e);
            return false;
        }
    }

    /**
     * Moves mails on the server (MoveItems); each mail the server moved takes its new server id.
     * True when every mail moved.
     */
    public boolean moveItems(EASMoveItems items) {
        if (items == null || items.isEmpty()) {
            // Null or empty input returns false without sending any request.
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Code page 5 is Move.
            WbxmlSerializer s = SyncManager.serializer(out, 5);
            s.startTag(null, "MoveItems");
            for (EASMoveItems.EASMoveItem item : items.items) {
                s.startTag(null, "Move");
                s.startTag(null, "SrcMsgId").text(item.serverId).endTag(null, "SrcMsgId");
                s.startTag(null, "SrcFldId").text(item.srcCollectionId).endTag(null, "SrcFldId");
                s.startTag(null, "DstFldId").text(item.dstCollectionId).endTag(null, "DstFldId");
                s.endTag(null, "Move");
            }
            s.endDocument();
            WbxmlParser p = post("MoveItems", out.toByteArray(), null);
            ArrayList<ContactSyncTags.MoveMailItem> moved = new ArrayList<ContactSyncTags.MoveMailItem>();
            boolean all = true;
            while (p != null && p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType() == XmlPullParser.START_TAG && "Response".equals(p.getName())) {
                    HashMap<String, Object> r = readElements(p);
                    ContactSyncTags.MoveMailItem m = new ContactSyncTags.MoveMailItem();
                    m.srcUid = str(r.get("SrcMsgId"));
                    m.dstUid = str(r.get("DstMsgId"));
                    String status = str(r.get("Status"));
                    // 3: moved
                    m.success = "3".equals(status);
                    // A single failed move makes the overall result false.
                    all &= m.success;
                    // messageId is copied from the requested item whose server id matches the
                    // source id; with no match it keeps its initial value.
                    for (EASMoveItems.EASMoveItem item : items.items) {
                        if (m.srcUid.equals(item.serverId)) {
                            m.messageId = item.messageId;
                        }
                    }
                    moved.add(m);
                }
            }
            MailResendHelper tracker = new MailResendHelper(context, account);
            try {
                // The tracker gets every response, moved or not, to update the local rows.
                tracker.processMoveMailSuccess(moved);
            } finally {
                tracker.release();
            }
            // Also false when the answer held no Response at all.
            return all && !moved.isEmpty();
        } catch (Exception e) {
            failed("moveItems", e);
            return false;
        }
    }

    /** Searches the mailbox on the server (Search, store Mailbox). */
    public EASMailSearchResult searchMail(EASMailSearchElement element, RequestController.RequestState state) throws Exception {
        // Unlike the other operations, this throws its errors to the caller instead of returning a
        // code.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Code page 15 is Search.
        WbxmlSerializer s = SyncManager.serializer(out, 15);
        s.startTag(null, "Search").startTag(null, "Store");
        s.startTag(null, "Name").text("Mailbox").endTag(null, "Name");
        s.startTag(null, "Query").startTag(null, "And");
        s.startTag(ContactSyncTags.AIRSYNC_NS, "Class").text("Email").endTag(null, "Class");
        for (EASMailSearchElement.QueryElement q : element.queryList) {
            if (!TextUtils.isEmpty(q.collectionId)) {
                s.startTag(ContactSyncTags.AIRSYNC_NS, "CollectionId").text(q.collectionId).endTag(null, "CollectionId");
            }
            if (q.FreeText != null) {
                s.startTag(null, "FreeText").text(q.FreeText).endTag(null, "FreeText");
            }
            // A date bound is sent only when timeFilter is 1 and a date is given.
            if (q.timeFilter == 1 && q.dateGreaterThan != null) {
                s.startTag(null, "GreaterThan");
                // The empty DateReceived element in the Email namespace names the property that
                // Value is compared with.
                s.startTag("Email", "DateReceived").endTag(null, "DateReceived");
                s.startTag(null, "Value").text(q.dateGreaterThan).endTag(null, "Value");
                s.endTag(null, "GreaterThan");
            }
        }
        s.endTag(null, "And").endTag(null, "Query");
        s.startTag(null, "Options");
        // For example, rangeStart 0 and rangeEnd 49 send "0-49", the first 50 results.
        s.startTag(null, "Range").text(element.rangeStart + "-" + element.rangeEnd).endTag(null, "Range");
        // DeepTraversal makes the search cover subfolders too.
        s.startTag(null, "DeepTraversal").endTag(null, "DeepTraversal");
        s.endDocument();
        WbxmlParser p = post("Search", out.toByteArray(), state);
        EASMailSearchResult result = new EASMailSearchResult();
        while (p != null && p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if ("Status".equals(name)) {
                // Each Status element overwrites the previous one, so the last one read is kept.
                result.status = Integer.parseInt(p.nextText());
            } else if ("Range".equals(name)) {
                // "0-9" gives start 0 and end 9; a single number gives the same value for both.
                String[] r = p.nextText().split("-");
                result.rangeStart = Integer.parseInt(r[0]);
                result.rangeEnd = Integer.parseInt(r[r.length - 1]);
            } else if ("Total".equals(name)) {
                result.total = Integer.parseInt(p.nextText());
            } else if ("Result".equals(name)) {
                HashMap<String, Object> r = readElements(p);
                Bundle b = new Bundle();
                b.putString("longId", str(r.get("LongId")));
                b.putString("collectionId", str(r.get("CollectionId")));
                Object props = r.get("Properties");
                if (props instanceof HashMap) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> m = (HashMap<String, Object>) props;
                    b.putString("subject", str(m.get("Subject")));
                    b.putString("from", str(m.get("From")));
                    b.putString("to", str(m.get("To")));
                    b.putString("dateReceived", str(m.get("DateReceived")));
                    b.putString("read", str(m.get("Read")));
                }
                result.elements.add(b);
            }
        }
        return result;
    }

    /**
     * Records a flag change of a mail (0 clear, 1 complete, 2 flagged) for the next sync and sets
     * it locally. Returns 0, or -1 for an unknown mail.
     */
    public int setMailFlag(long messageId, int status) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ContentUris.withAppendedId(MailProviderContract.messages, messageId), new String[] {"_uid", "_mailboxId"}, null, null, null);
        if (c == null) {
            return -1;
        }
        String uid;
        long mailboxId;
        try {
            if (!c.moveToFirst()) {
                return -1;
            }
            uid = c.getString(0);
            mailboxId = c.getLong(1);
        } finally {
            c.close();
        }
        String collectionId = null;
        // The server id of the message's folder; it stays null if the folder row is gone.
        for (MailboxInfo m : getMailboxInfos()) {
            if (m.id == mailboxId) {
                collectionId = m.serverId;
            }
        }
        ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<android.content.ContentProviderOperation>();
        // The tracking insert and the local _flags update go in one batch, so the next syncFolder
        // sends the change with its round.
        MailResendHelper.addFlagCmdInsert(account.accountId, messageId, uid, collectionId, status, ops);
        ContentValues v = new ContentValues();
        v.put("_flags", status);
        ops.add(android.content.ContentProviderOperation.newUpdate(ContentUris.withAppendedId(MailProviderContract.messages, messageId)).withValues(v).build());
        try {
            cr.applyBatch(MailProviderContract.AUTHORITY, ops);
        } catch (Exception e) {
            EasLog.error(TAG, account, "setMailFlag: " + e);
            return -1;
        }
        return 0;
    }
}
