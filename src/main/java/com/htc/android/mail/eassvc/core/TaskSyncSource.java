/*
 * Keeps one account's tasks in step between the device's task content provider and the EAS
 * server's Sync exchanges. In a round, writeLocalChanges reads the rows flagged as added, dirty or
 * deleted and writes them as Sync commands, remembering what it sent. applyServerItem buffers the
 * server's items, and applyServerResponse records the server ids given to local adds. commitRound
 * then writes the server changes and the new ids, clears the local change marks and stores the new
 * sync key. Rows written from the server carry IsSyncing=1 until updateSyncKey clears it, which
 * keeps them out of the local change query. Sync state goes to the account's sync info row through
 * saveData2; when no task provider is installed, the collection id goes to a file.
 */
package com.htc.android.mail.eassvc.core;

import android.accounts.Account;
import android.app.backup.BackupManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasTask;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.common.ContentUris2;
import com.htc.common.TimeUtils;
import com.htc.common.report.StatusReporter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

/**
 * Writes that must come from the sync adapter go through toSyncAdapterUri. Shared state comes from
 * SyncSource: account, context, syncKey, collectionId, enabled, lastSyncInfo and currentUri.
 */
public class TaskSyncSource extends SyncSource {
    private static final String TAG = "TaskSyncSource";

    private final String deletedSelection = "IsDeleted=1";
    private final String syncingSelection = "IsSyncing=1";
    private final String notSyncingSelection = "IsSyncing=0";
    private final String localChangesSelection = "(_add=1 OR IsDeleted=1 OR IsDirty=1)";
    private final String accountSelection;
    private final String accountSelectionAnd;
    private final String pendingSelection = "_add= 0 OR IsSyncing=1";

    private static final boolean DEBUG = DebugFlags.debugBuild;

    /**
     * Milliseconds that addTasks2 sleeps after each server item it queues; 0 or less skips the
     * pause. The field is public, so callers can change the pacing.
     */
    public int batchDelayMs = 1; //ms
    /**
     * The account's task table URI, built from its package name and email in initUris. The task
     * queries, inserts, updates and deletes in this class go through it.
     */
    private Uri taskUri;
    /**
     * The account's sync info URI; initUris also assigns it to currentUri, which saveData2 and
     * updateSyncInfo write through. updateSyncKey writes only the synckey column here.
     */
    private Uri syncInfoUri;
    /**
     * May be null. It is only asked isHotmailAccount(), to decide whether server task dates go
     * through normalizeDates.
     */
    private ExchangeSyncSources settings = null;

    /**
     * Server names for which isTaskSyncAllowed refuses task sync, compared with the account's
     * domain ignoring case.
     */
    private static final String[] GMAIL_SERVER_NAMES = new String[] {"m.google.com"};
    private ContentResolver resolver;

    /**
     * File in the account directory that holds the collection id when no task provider is
     * installed. saveColId writes it with writeUTF and readColId reads it back.
     */
    private File colIdFile;

    public TaskSyncSource(Context context, ExchangeAccount account, ExchangeSyncSources settings, EASAppSvc.DelayMsgQueue delayedQueue) {
        // The mode 4 and the authority string go to SyncSource unchanged; every applyBatch in this
        // class targets the same authority.
        super(context, account, 4, "com.htc.task.dm", delayedQueue);
        resolver = context.getContentResolver();
        this.settings = settings;
        // The email is SQL-escaped and quoted, so an address with an apostrophe still forms a
        // valid literal. String.valueOf turns a null address into the text null instead of
        // throwing.
        accountSelection = "accountName = "+DatabaseUtils.sqlEscapeString(String.valueOf(account.emailAddress));
        accountSelectionAnd = " AND "+accountSelection;
        File f_eas = AccountBuilder.getAccountDir(context, account.accountId);
        colIdFile = new File(f_eas, "eas_taskColID.prefs");
        CalendarSyncListener l = new CalendarSyncListener(context, this.account);
        l.setMode(4);
        addListener(l);
        // initUris runs first, so taskUri, syncInfoUri and currentUri are set before loadSettings
        // and refreshStatus run.
        initUris(account);
        initialize();
        // Assigned after initialize, so any value loaded there is replaced by 100.
        maxItems = 100;
        refreshStatus();
    }

    @Override
    protected int getSourceType() {
        // The value comes from the task max window size in the mail customization, not from a
        // fixed constant in this class.
        return MailAccountCustomization.getTaskMaxWindowSize();
    }

    /**
     * Write syncInfoTable using syncInfoUri
     */
    @SneakyThrows
    @Override
    protected void saveData2() {
        if (DEBUG) EasLog.debug(TAG, account.accountId, "saveData(): type = "+ getSourceName());
        // isSyncAllowed is false when the account's domain is in GMAIL_SERVER_NAMES or no task
        // provider is installed. In that case neither the file nor the provider is written.
        if(!isSyncAllowed(context)) {
            EasLog.warn(TAG, account.accountId, "saveData(): Task sync is not allow (Gmail account), skip!");
            return;
        }
        // Write the current state to file
        try {
            // The state file is written first and on its own: a failure there is logged and the
            // provider write still runs.
            saveState();
        } catch(Exception e) {
            EasLog.exception(TAG, account.accountId, "saveData(file): ", e);
        }
        // Write the current state to provider
        if (currentUri == null) {
            EasLog.error(TAG, account.accountId, "saveData(): syncInfoURI is null");
            return;
        }
        // Locking on the Uri object keeps two saves through the same instance from interleaving
        // the update-or-create sequence below.
        synchronized(currentUri) {
            String selection = "accountName = "+DatabaseUtils.sqlEscapeString(String.valueOf(account.emailAddress));
            ContentValues cv = new ContentValues();
            cv.put("synckey", syncKey);
            cv.put("CollID", collectionId);
            cv.put("LastSyncResult", lastSyncInfo.status);
            cv.put("LastSyncTime", lastSyncInfo.lastSyncTime);
            cv.put("LastSyncErrorCode", lastSyncInfo.errorCode);
            cv.put("Enabled", enabled?1:0);

            int col = 0;
            // A DeadObjectException means the provider's process died. The update is tried once
            // more with a newly acquired client; a second failure leaves saveData2 through
            // @SneakyThrows.
            try {
                col = updateSyncInfo(cv, selection);
            } catch (DeadObjectException e) {
                e.printStackTrace();
                col = updateSyncInfo(cv, selection);
            }

            // No row matched this accountName, so a row is created. The account type, name and
            // color are added, and TaskSourceName is a localized description for one specific
            // package name or a fixed label for any other.
            if(col < 1) {
                int accountColor = AccountBuilder.getAccountColor(context, account.accountId);
                cv.put("accountType", account.packageName);
                cv.put("accountName", account.emailAddress);
                cv.put("AccountColor", accountColor);
                if (account.packageName.equals("com.htc.android.windowslive")) {
                    cv.put("TaskSourceName", context.getString(R.string.hotmailAccountDesc));
                } else {
                    cv.put("TaskSourceName", "Exchange ActiveSync");
                }

                // Same single retry as for the update; it reruns the whole delete, insert and list
                // rebuild.
                try {
                    createTaskAccount(cv);
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                    createTaskAccount(cv);
                }
            }
        }
    }

    /**
     * Replaces the account's row in the mail app's sync info table. It deletes any row with this
     * accountType and accountName, inserts cv, then rebuilds the account's task lists. Each step
     * acquires and releases its own unstable client, and a RemoteException from any step reaches
     * saveData2.
     */
    private void createTaskAccount(ContentValues cv) throws RemoteException {
        Uri androidUri = ContentUris2.getSyncInfoUri("com.htc.android.mail");
        ContentProviderClient provider = null;
        try {
            provider = context.getContentResolver().acquireUnstableContentProviderClient(toSyncAdapterUri(androidUri));
            String selection = String.format(
                    Locale.US,
                    "%s = ? AND %s = ?",
                    "accountType",
                    "accountName");
            String[] selectionArgs = new String[] {account.packageName, account.emailAddress};
            // Deleting first means a repeated call ends with one row for this type and name, not
            // two.
            int deleteCount = provider.delete(toSyncAdapterUri(androidUri), selection, selectionArgs);
            if (DEBUG) EasLog.debug(TAG, account.accountId,"createTaskAccountAndCustomizeList(), deleteCount = " + deleteCount);
            if (DEBUG) EasLog.debug(TAG, account.accountId, "createTaskAccountAndCustomizeList(), create easSyncInfo column. type = " + getSourceName());
        } finally {
            if (provider != null) {
                provider.release();
            }
        }
        provider = null;
        try {
            // A new client is acquired for the insert because the first one was released in the
            // finally above.
            provider = context.getContentResolver().acquireUnstableContentProviderClient(toSyncAdapterUri(androidUri));
            provider.insert(toSyncAdapterUri(androidUri), cv);
        } finally {
            if (provider != null) {
                provider.release();
            }
        }
        // Runs only after the insert succeeded; an exception above skips it.
        createTaskLists(context, account.emailAddress, account.packageName);
    }

    /**
     * Returns the number of rows updated; saveData2 treats fewer than 1 as no row existing yet.
     * The client is released even when update throws.
     */
    private int updateSyncInfo(ContentValues cv, String selection) throws RemoteException {
        ContentProviderClient provider = null;
        try {
            provider = context.getContentResolver().acquireUnstableContentProviderClient(toSyncAdapterUri(currentUri));
            return provider.update(toSyncAdapterUri(currentUri), cv, selection, null);
        } finally {
            if (provider != null) {
                provider.release();
            }
        }
    }

    private void initUris(ExchangeAccount account) {
        // Both URIs come from this.account's package name and email; the account parameter is not
        // read.
        syncInfoUri =  ContentUris2.getAccountSyncInfoUri(this.account.packageName, this.account.emailAddress);
        taskUri =  ContentUris2.getTasksUri(this.account.packageName, this.account.emailAddress);
        currentUri = syncInfoUri;
    }

    /**
     * Overwrites the file on each call, so it holds only the latest id. Any error, including the
     * exception writeUTF raises for a null colId, is printed and ignored. A failure after the
     * stream opens leaves the file empty.
     */
    public void saveColId(String colId) {
        DataOutputStream dos = null;
        FileOutputStream fos = null;
        try {
            if (!colIdFile.exists()) {
                colIdFile.createNewFile();
            }

            fos = new FileOutputStream(colIdFile);
            dos = new DataOutputStream(fos);
            dos.writeUTF(colId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file is absent or cannot be read. Otherwise it returns the string that
     * saveColId stored with writeUTF.
     */
    public String readColId() {
        String value = null;
        if (colIdFile.exists()) {
            DataInputStream dis = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(colIdFile);
                dis = new DataInputStream(fis);
                value = dis.readUTF();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return value;
    }

    @Override
    public void setColId(String colId) {
        if (DEBUG) EasLog.debug(TAG, account.accountId, "- setColID(" + colId + ")" + getSourceName());
        // The comparison runs before the assignment, so an id equal to the current one causes no
        // write at all.
        boolean unchanged = EasCommonUtil.isSameString(colId, this.collectionId);
        this.collectionId = colId;
        if (unchanged) {
            return;
        }
        // With a task provider installed, the id is kept in the sync info row through saveData2.
        // Without one, only the file keeps it.
        if (isTaskProviderAvailable(context)) {
            saveData2();
        } else {
            saveColId(colId);
        }
    }

    public boolean hasValidColId() {
        // False only when a task provider is installed and collectionId is exactly the text
        // InvalidTaskID. A missing provider or a null id both count as valid.
        return !isTaskProviderAvailable(context)
            || collectionId == null || !collectionId.equals("InvalidTaskID");
    }

    /**
     * Either value of the flag empties the collection id and sync key and resets the last result
     * before saving. After that, the stored state no longer refers to any earlier sync. A
     * saveData2 failure is printed and swallowed, and the backup manager is told the package data
     * changed either way.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.collectionId = "";
        this.syncKey = "";
        lastSyncInfo.reset();
        try {
            saveData2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BackupManager.dataChanged("com.htc.android.mail");
    }

    /**
     * Rebuilds the account's task lists from the shared custom list table. All existing lists for
     * the account are deleted, then one row per ListName found is bulk-inserted; with no custom
     * lists the account ends with none. The context parameter is not used; this.context is.
     */
    private void createTaskLists(Context context, String emailAddress, String packageName) throws RemoteException {
        Uri taskListUri =  ContentUris2.getTaskListsUri(packageName, emailAddress);
        ContentProviderClient provider = null;
        try {
            provider = this.context.getContentResolver().acquireUnstableContentProviderClient(toSyncAdapterUri(taskListUri));
            // A null selection deletes every task list row at this account's URI.
            int deleteCount = provider.delete(toSyncAdapterUri(taskListUri), null, null);
            if (DEBUG) EasLog.debug(TAG, account.accountId, "createList(), delete exist task lists, deleteCount = " + deleteCount);
        } finally {
            if (provider != null) {
                provider.release();
            }
        }
        Cursor customCusor = null;
        ContentProviderClient customListProvider = null;
        ContentProviderClient taskListProvider = null;
        try {
            Uri customListUri =  ContentUris2.getCustomListsUri("com.htc.android.mail");
            customListProvider = this.context.getContentResolver().acquireUnstableContentProviderClient(customListUri);

            customCusor = customListProvider.query(customListUri, new String[] {"ListName"}, null, null, null);
            if (customCusor != null && customCusor.moveToFirst()) {
                int count = customCusor.getCount();
                ArrayList<String> lists = new ArrayList<String>(count);
                do {
                    lists.add(customCusor.getString(customCusor.getColumnIndexOrThrow("ListName")));
                } while (customCusor != null && customCusor.moveToNext());
                // The array is sized from getCount, matching the names read. For example, 3 custom
                // lists give 3 ContentValues that carry only ListName.
                ContentValues[] listValues = new ContentValues[count];
                int index = 0;
                for (String listName : lists) {
                    ContentValues cv = new ContentValues();
                    cv.put("ListName", listName);
                    listValues[index++] = cv;
                }
                taskListUri =  ContentUris2.getTaskListsUri(packageName, emailAddress);
                // The insert goes to the plain task list URI, without the sync adapter flag used
                // for the delete above.
                taskListProvider = this.context.getContentResolver().acquireUnstableContentProviderClient(taskListUri);
                int num = taskListProvider.bulkInsert(taskListUri, listValues);
                if (DEBUG) EasLog.debug(TAG, "createList(), The number of task list is " + num);
            } else {
                if (DEBUG) EasLog.debug(TAG, "createList(), There is no task list.");
            }
        } catch (DeadObjectException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (customCusor != null && !customCusor.isClosed()) {
                customCusor.close();
            }
            if (customListProvider != null) {
                customListProvider.release();
            }
            if (taskListProvider != null) {
                taskListProvider.release();
            }
        }
    }

    public void deleteLocalTasks() {
        // Removes every task row of this account through deleteTaskItems; the sync info row stays.
        deleteTaskItems(resolver, account.emailAddress,account.packageName);
    }

    @Override
    protected void onReset() {
        // A reset drops the account's sync info row and keeps its local tasks.
        clearSyncInfo();
    }

    public void clearSyncInfo() {
        TaskSyncSource.deleteSyncInfo(resolver, account.emailAddress, account.packageName);
    }

    /**
     * Static, so a caller without a TaskSyncSource can drop an account's sync info row. The delete
     * runs as a one-operation batch with the sync adapter flag, and any failure is printed and
     * swallowed. accountName and accountType only pick the URI; buildSyncAdapterUri ignores the
     * two nulls passed to it.
     */
    public static void deleteSyncInfo(ContentResolver resolver, String accountName, String accountType) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;

        builder =
        ContentProviderOperation.newDelete(TaskSyncSource.buildSyncAdapterUri(ContentUris2.getAccountSyncInfoUri(accountType,
                accountName), null, null));

        ops.add(builder.build());
        if (ops != null) {
            try {
                if (ops.size() > 0) {
                    resolver.applyBatch("com.htc.task.dm", ops);
                }
            } catch (Exception e) {
                if (ops != null && !ops.isEmpty()) {
                    ops.clear();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as deleteSyncInfo, on the account's task URI with no selection, so all of that
     * account's task rows are deleted.
     */
    public static void deleteTaskItems(ContentResolver resolver, String accountName, String accountType) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;

        builder =
        ContentProviderOperation.newDelete(TaskSyncSource.buildSyncAdapterUri(ContentUris2.getTasksUri(accountType,
                accountName), null, null));

        ops.add(builder.build());
        if (ops != null) {
            try {
                if (ops.size() > 0) {
                    resolver.applyBatch("com.htc.task.dm", ops);
                }
            } catch (Exception e) {
                if (ops != null && !ops.isEmpty()) {
                    ops.clear();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes rows still flagged IsSyncing = 1, such as rows addTasks2 inserted in a round whose
     * updateSyncKey has not cleared the flag yet. Failures are printed and swallowed.
     */
    public void deleteSyncingTasks() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newDelete(toSyncAdapterUri(taskUri))
                .withSelection("IsSyncing = 1", null)
                .build());

        if (ops != null) {
            try {
                if (ops.size() > 0) {
                    resolver.applyBatch("com.htc.task.dm", ops);
                }
            } catch (Exception e) {
                if (ops != null && !ops.isEmpty()) {
                    ops.clear();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Go through the tasks items on the device and get added/deleted/updated tasks since last sync.
     */
    public void getDeviceChanges(ArrayList<EasTask> addedTaskList, ArrayList<EasTask> changedTaskList, ArrayList<String> deletedTaskList){
        Cursor cursor = null;
        // IsSyncing=0 keeps server items that are still waiting for commit from being reported as
        // local changes. The rest of the selection keeps only rows flagged as added, deleted or
        // dirty. A null cursor or any exception leaves the three lists as they were.
        String selection = "IsSyncing=0 AND (_add=1 OR IsDeleted=1 OR IsDirty=1)";
        try {
            String[] projection = new String[]{"_id",
                    "ServerId",
                    "IsDeleted",
                    "_add",
                    "IsDirty"};
            cursor = context.getContentResolver().query(taskUri, projection, selection,null, null);
            // An empty result returns early; the finally still closes the cursor.
            if (cursor!=null && !cursor.moveToFirst()){
                if (DEBUG) EasLog.debug(TAG, "getDeviceTaskChangeList(): nothing changed");
                return;
            }
            if (cursor!=null && cursor.moveToFirst()) {
                if (DEBUG) EasLog.debug(TAG, "getDeviceTaskChangeList(): has local changes");
                do {
                    String eventId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    String serverId = cursor.getString(cursor.getColumnIndexOrThrow("ServerId"));
                    boolean isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("IsDeleted")) == 1;
                    boolean isNeedToAdd = cursor.getInt(cursor.getColumnIndexOrThrow("_add")) == 1;
                    boolean isModified = cursor.getInt(cursor.getColumnIndexOrThrow("IsDirty")) == 1;

                    // Checks run in order of precedence: deleted first, then dirty with a server
                    // id as a Change, then _add as an Add. So a row that is both dirty and _add
                    // but has no server id goes out as an Add. A deleted row without a server id
                    // is logged and skipped.
                    if (isDeleted) {
                        if(!TextUtils.isEmpty(serverId)) {
                            deletedTaskList.add(serverId);
                        } else {
                            EasLog.error(TAG, "getDeviceTaskChangeList(): serverId is null:" + eventId);
                        }
                    } else if(isModified && !TextUtils.isEmpty(serverId)) {
                        EasTask eas_task = loadTask(eventId);
                        if(eas_task == null) {
                            EasLog.error(TAG, "getDeviceTaskChangeList(): error get event:" + eventId);
                        } else {
                            // id is set to the local _id. The Add carries it as ClientId, and
                            // updateServerIds later uses it to address the row.
                            eas_task.id = eventId;
                            changedTaskList.add(eas_task);
                        }
                    } else if(isNeedToAdd) { // New tasks
                        EasTask eas_task = loadTask(eventId);
                        if(eas_task == null) {
                            EasLog.error(TAG, "getDeviceTaskChangeList(): error get event:" + eventId);
                        } else {
                            eas_task.id = eventId;
                            addedTaskList.add(eas_task);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * After sending device changes to server, update synckey and tracker, remove isSyncing
     * @param syncKey new sync key
     * @param processedTaskServerIds the list of which Tasks were sent
     * @param deletedServerIds the list of serverId of which Tasks were deleted
     */
    public void updateSyncKey(String syncKey, String processedTaskServerIds, String deletedServerIds) {

        EasLog.info(TAG, account, "- updateSynckeyAndTracker() : from " + this.syncKey + " to " + syncKey + ", type=" + getSourceName());

        // Despite its name, processedTaskServerIds holds comma-joined local _id values that are
        // matched against _id. deletedServerIds holds already-quoted server ids, as commitRound
        // builds them. If the batch throws, a SyncException with code 800 is raised and
        // this.syncKey keeps its old value.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        // Rows the server has confirmed as deleted are removed. For example, a deletedServerIds of
        // 'a1','b2' gives IsDeleted = 1 AND serverId IN ('a1','b2').
        if(deletedServerIds != null) {
            builder = ContentProviderOperation.newDelete(toSyncAdapterUri(taskUri));
            builder.withSelection("IsDeleted = 1 AND serverId IN ("+ deletedServerIds + ")", null);
            ops.add(builder.build());
        }

        // Clears the add and dirty marks on the rows that were sent, so getDeviceChanges does not
        // report them again.
        if (processedTaskServerIds != null) {
            builder = ContentProviderOperation.newUpdate(toSyncAdapterUri(taskUri));
            builder.withValue("_add", 0);
            builder.withValue("IsDirty", 0);
            builder.withSelection("_id IN ("+processedTaskServerIds+")", null);
            ops.add(builder.build());
        }
        // Every row still marked IsSyncing, such as this round's server inserts, then becomes an
        // ordinary synced row.
        builder = ContentProviderOperation.newUpdate(toSyncAdapterUri(taskUri));
        builder.withValue("_add", 0);
        builder.withValue("IsDirty", 0);
        builder.withValue("IsSyncing", 0);
        builder.withSelection("IsSyncing = 1", null);
        ops.add(builder.build());
        // No selection is set, so the key is written to every row at syncInfoUri, the account's
        // own sync info URI.
        builder = ContentProviderOperation.newUpdate(toSyncAdapterUri(syncInfoUri));
        builder.withValue("synckey",syncKey);
        ops.add(builder.build());
        try {
            resolver.applyBatch("com.htc.task.dm", ops);
        } catch(Exception e) {
            ops.clear();
            Log.e(TAG, String.format(Locale.US, "%s: %s", e.toString(), e.getMessage()));
            throw new SyncException(800, "add Task fail");
        }
        // The field changes only after the batch succeeded. A saveState failure is logged and does
        // not undo the provider write.
        this.syncKey = syncKey;
        try {
            saveState();
        } catch(Exception e) {
            EasLog.error(TAG, account,"Task updateSynckeyAndTracker("+syncKey+") exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inserts server-added tasks in batches. Each row gets IsSyncing = 1 before its own values, so
     * tcv overrides that only if it carries the column. A batch is applied after every fifth task,
     * after the last one, or past 200 pending operations; 12 tasks flush after tasks 5, 10 and 12.
     * The first exception ends the loop, so later tasks are not inserted, and pending operations
     * are dropped.
     */
    private void addTasks2(ArrayList<EasTask> addList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        try {
            int numSize = addList.size();
            for(int i=0; i < numSize; i++) {
                EasTask task = addList.get(i);
                if (DEBUG) EasLog.debug(TAG, account, "addTasks() #" + (i+1) );
                if(settings!=null && settings.isHotmailAccount()){
                    // Dates are normalized before toContentValues, so the stored strings have the
                    // repaired form.
                    normalizeDates(task);
                }
                ContentValues tcv = task.toContentValues();
                // A task that yields no ContentValues is skipped, but its index still counts
                // toward the flush test.
                if(tcv==null) {
                    EasLog.error(TAG, account,"processServerChangeList(): Error, getTaskCV is null.");
                    continue;
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(toSyncAdapterUri(taskUri));
                builder.withValue("IsSyncing", 1);
                builder.withValues(tcv);
                ops.add(builder.build());
                if (((i+1) % 5) == 0 || (i+1) == addList.size() || ops.size() > 200) {
                    if (ops.size() > 0) {
                        resolver.applyBatch("com.htc.task.dm", ops); //here can throw exception
                        ops.clear();
                    }
                }
                if (batchDelayMs > 0) Thread.sleep(batchDelayMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ops != null && !ops.isEmpty()) {
                ops.clear();
            }
        }
    }

    /**
     * Updates existing rows found by ServerId. Each task takes one query, and the first row's _id
     * addresses the update. Tasks with no matching row are skipped silently. Operations flush at
     * the last task or past 200 pending, so one batch holds at most 201 updates. Any exception in
     * the loop ends it, and operations not yet applied are dropped.
     */
    private void updateTasks2(ArrayList<EasTask> updateList) {
        Cursor cursor=null;
        int numSize = updateList.size();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentValues cv;
        try {
            String[] tproj = new String[]{
                    "_id"
            };

            for(int i=0; i < numSize; i++) {
                if (DEBUG) EasLog.debug(TAG, account, "updateTasks() #" + (i+1) );
                checkStopRequested();
                EasTask task = updateList.get(i);
                if(settings!=null && settings.isHotmailAccount()){
                    normalizeDates(task);
                }
                // The previous cursor is closed before the next query so only one is open at a
                // time; the finally closes the last one.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = resolver.query(taskUri,
                        tproj,
                        "ServerId = "+DatabaseUtils.sqlEscapeString(String.valueOf(task.serverId))+" ",
                        null,
                        null);
                if (cursor!=null && cursor.moveToFirst()) {
                    String id = cursor.getString(0);
                    cv = task.toContentValues();
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(toSyncAdapterUri(Uri.withAppendedPath(taskUri, id)));
                    builder.withValues(cv);
                    ops.add(builder.build());
                }
                if ((i+1) == updateList.size() || ops.size() > 200) {
                    if (ops.size() > 0) {
                        resolver.applyBatch("com.htc.task.dm", ops); //here can throw exception
                        ops.clear();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ops != null && !ops.isEmpty()) {
                ops.clear();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * ***********************************TASK
     * BASED HANDLING************************************************
     */
    public void applyServerChanges(ArrayList<EasTask> addedTaskList, ArrayList<EasTask> changedTaskList, ArrayList<EasTask> deletedTaskList){
        checkStopRequested();
        // Each phase catches its own exceptions, so a failed add batch does not stop the updates
        // and deletes that follow.
        addTasks2(addedTaskList);
        checkStopRequested();
        updateTasks2(changedTaskList);
        checkStopRequested();
        deleteTasks2(deletedTaskList);
    }

    /**
     * Same lookup pattern as updateTasks2. Each server id is resolved to its local _id and deleted
     * through the item URI with the sync adapter flag. Flushing happens at the last item or past
     * 200 pending operations. A queued delete only needs serverId, which is all that
     * applyServerItem sets for it.
     */
    private void deleteTasks2(ArrayList<EasTask> deleteList) {
        Cursor cursor=null;
        int numSize = deleteList.size();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        try {
            String[] tproj = new String[]{
                    "_id"
            };
            for(int i=0; i < numSize; i++) {
                if (DEBUG) EasLog.debug(TAG, account, "deleteTasks() #" + (i+1) );
                checkStopRequested();
                EasTask task = deleteList.get(i);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = resolver.query(taskUri,
                        tproj,
                        "ServerId = "+DatabaseUtils.sqlEscapeString(String.valueOf(task.serverId))+" ",
                        null,
                        null);
                if (cursor !=null && cursor.moveToFirst())  {
                    String id = cursor.getString(0);
                    ops.add(ContentProviderOperation.newDelete(
                            toSyncAdapterUri(Uri.withAppendedPath(taskUri, id))).build());
                }
                if ((i+1) == deleteList.size() || ops.size() > 200) {
                    if (ops.size() > 0) {
                        resolver.applyBatch("com.htc.task.dm", ops);
                        ops.clear();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ops != null && !ops.isEmpty()) {
                ops.clear();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onEnabledChanged(boolean value){
        try {
            deleteLocalTasks();
        } catch (Exception e) {
            EasLog.error(TAG, account.accountId, "Error while deleting PIMAppData, "+e.getMessage());
        }
    }

    @Override
    public void onStart() {}

    /**
     * Writes the server ids of locally added tasks back to their local rows.
     * @param locallyAddedTasks tasks whose id is the local row id and whose serverId was assigned by the server
     */
    public void updateServerIds(ArrayList<EasTask> locallyAddedTasks) {
        // task.id is the local row id set in getDeviceChanges, and task.serverId is the id that
        // applyServerResponse recorded. An empty list sends no batch. A failing batch is printed
        // and dropped, leaving those rows without a server id.
        int numSize = locallyAddedTasks.size();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for(int i=0; i < numSize; i++) {
            EasTask task = locallyAddedTasks.get(i);
            ContentProviderOperation.Builder builder;
            builder = ContentProviderOperation.newUpdate(toSyncAdapterUri(Uri.withAppendedPath(taskUri, task.id)));
            builder.withValue("ServerId", task.serverId);
            ops.add(builder.build());
        }

        try {
            if (ops != null && ops.size() > 0) {
                resolver.applyBatch("com.htc.task.dm", ops);
                ops.clear();
            }
        } catch (Exception e) {
            if (ops != null && !ops.isEmpty()) {
                ops.clear();
            }
            e.printStackTrace();
        }
    }

    /**
     * Load the task with the given id
     * @param taskId local id of the task
     * @return the loaded task
     */
    private EasTask loadTask(String taskId) {
        // Reads every column of the row with this _id into a new EasTask and turns nonzero
        // millisecond values into date-time strings. The UTC columns and ReminderTime are
        // formatted in UTC; StartDate, DueDate, DateCompleted and the recurrence start use the
        // default zone. A zero value leaves the field unset. Returns null when no row matches;
        // after an exception the task is returned as far as it was filled.
        Cursor cursor = null;
        EasTask et = null;
        try {
            cursor = resolver.query(taskUri,
                    null,
                    "_id = ? ",
                                    new String[] {taskId},
                                    null);
            if (cursor != null && cursor.moveToFirst())  {
                et = new EasTask();
                final TaskDates dates = new TaskDates();
                et.subject = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
                et.serverId = cursor.getString(cursor.getColumnIndexOrThrow("ServerId"));
                final TimeZone localTimeZone = TimeZone.getDefault(); // for local time
                final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");      // for UTC time
                dates.utcStartDate = cursor.getLong(cursor.getColumnIndexOrThrow("UTCStartDate"));
                if (dates.utcStartDate!=0)
                {
                    et.utcStartDate = TimeUtils.toDateTimeString(dates.utcStartDate, utcTimeZone);
                }
                dates.utcDueDate = cursor.getLong(cursor.getColumnIndexOrThrow("UTCDueDate"));
                if (dates.utcDueDate!=0)
                {
                    et.utcDueDate = TimeUtils.toDateTimeString(dates.utcDueDate, utcTimeZone);
                }
                dates.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
                if (dates.startDate!=0)
                {
                    et.startDate = TimeUtils.toDateTimeString(dates.startDate, localTimeZone);
                }
                dates.dueDate = cursor.getLong(cursor.getColumnIndexOrThrow("DueDate"));
                if (dates.dueDate!=0)
                {
                    et.dueDate = TimeUtils.toDateTimeString(dates.dueDate, localTimeZone);
                }
                et.reminderSet = cursor.getString(cursor.getColumnIndexOrThrow("ReminderSet")).equals("1");
                dates.reminderTime = cursor.getLong(cursor.getColumnIndexOrThrow("ReminderTime"));
                if(dates.reminderTime!=0)
                {
                    et.reminderTime = TimeUtils.toDateTimeString(dates.reminderTime, utcTimeZone);
                }
                et.complete = cursor.getString(cursor.getColumnIndexOrThrow("Complete")).equals("1");
                et.importance = cursor.getString(cursor.getColumnIndexOrThrow("Priority"));
                dates.completedDate = cursor.getLong(cursor.getColumnIndexOrThrow("DateCompleted"));
                if (dates.completedDate!=0)
                {
                    et.dateCompleted = TimeUtils.toDateTimeString(dates.completedDate, localTimeZone);
                }
                et.description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                et.categories = cursor.getString(cursor.getColumnIndexOrThrow("Reserved3"));
                et.sensitivity = cursor.getString(cursor.getColumnIndexOrThrow("Reserved5"));
                // The Recurrence column holds KEY=VALUE pairs separated by semicolons, which
                // extractRuleValue reads; applyRecurrence also keeps the string unchanged in
                // rRule.
                applyRecurrence(et,cursor.getString(cursor.getColumnIndexOrThrow("Recurrence")));
                et.recurRegenerate = cursor.getInt(cursor.getColumnIndexOrThrow("_recur_regen"));
                dates.recurrenceStart = cursor.getLong(cursor.getColumnIndexOrThrow("_recur_start_date"));
                if (dates.recurrenceStart!=0)
                {
                    et.recurStart = TimeUtils.toDateTimeString(dates.recurrenceStart, localTimeZone);
                }
                et.recurDeadOccur = cursor.getInt(cursor.getColumnIndexOrThrow("_recur_dead_occur"));
                // validateDates only logs; the task is returned unchanged whatever it finds.
                validateDates(dates, et);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return et;
    }

    /**
     * Raw millisecond values read by loadTask, kept beside the formatted strings so that
     * validateDates can compare numbers. Zero means the column held nothing or 0.
     */
    private class TaskDates {
        public long dueDate = 0;
        public long startDate = 0;
        public long utcDueDate = 0;
        public long utcStartDate = 0;
        public long recurrenceStart = 0;
        public long recurrenceEnd = 0;
        public long completedDate = 0;
        public long reminderTime = 0;
    }

    /**
     * Logs when a start date lies after its due date, for the local pair, the UTC pair and the
     * recurrence pair; a zero end value skips that pair's check. Nothing is changed or returned,
     * so the dates still go out as they are.
     */
    private void validateDates(TaskDates dates, EasTask task) {
        if (dates == null || task == null) {
            return;
        }
        if (dates.dueDate != 0 && dates.startDate > dates.dueDate) {
            EasLog.error(TAG, "TASK Err : local Date ERROR " + task.toString() );
        }
        if (dates.utcDueDate != 0 && dates.utcStartDate > dates.utcDueDate) {
            EasLog.error(TAG, "TASK Err : UTC Date ERROR " + task.toString() );
        }
        if (dates.recurrenceEnd != 0 && dates.recurrenceStart > dates.recurrenceEnd) {
            EasLog.error(TAG, "TASK Err : recurrence Date ERROR " + task.toString() );
        }
    }

    /**
     * Maps a rule string onto the task's numeric recurrence fields. FREQ picks the type: DAILY 0,
     * WEEKLY 1, MONTHLY 2, YEARLY 5. A monthly or yearly rule given by weekday becomes 3 or 6.
     * With no FREQ, or a null rule, only rRule is set. A non-numeric number value makes
     * Integer.parseInt throw out of this method.
     */
    private void applyRecurrence(EasTask et, String recurrenceRule) {
        et.rRule=recurrenceRule;
        String recur = extractRuleValue(recurrenceRule, "FREQ=");
        if (recur !=null) {
            if (recur.equalsIgnoreCase("DAILY")) {
                et.recurType = 0;
                recur = extractRuleValue(recurrenceRule, "BYDAY=");
                if (recur != null) {
                    // The day bits are SU 1, MO 2, TU 4, WE 8, TH 0x10, FR 0x20 and SA 0x40, ORed
                    // into recurDayOfWeek. For example, BYDAY=MO,WE,FR adds 2|8|0x20 = 0x2A.
                    if (recur.contains("SU")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 1;
                    }
                    if (recur.contains("MO")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 2;
                    }
                    if (recur.contains("TU")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 4;
                    }
                    if (recur.contains("WE")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 8;
                    }
                    if (recur.contains("TH")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 0x10;
                    }
                    if (recur.contains("FR")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 0x20;
                    }
                    if (recur.contains("SA")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 0x40;
                    }
                }
            } else if (recur.equalsIgnoreCase("WEEKLY")) {
                // Weekly rules use the same day bits as daily ones.
                et.recurType = 1;
                recur = extractRuleValue(recurrenceRule, "BYDAY=");
                if (recur != null) {
                    if (recur.contains("SU")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 1;
                    }
                    if (recur.contains("MO")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 2;
                    }
                    if (recur.contains("TU")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 4;
                    }
                    if (recur.contains("WE")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 8;
                    }
                    if (recur.contains("TH")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 0x10;
                    }
                    if (recur.contains("FR")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 0x20;
                    }
                    if (recur.contains("SA")) {
                        et.recurDayOfWeek = et.recurDayOfWeek | 0x40;
                    }
                }
            } else if (recur.equalsIgnoreCase("MONTHLY")) {
                et.recurType = 2;
                recur = extractRuleValue(recurrenceRule, "BYMONTHDAY=");
                if (recur!=null) {
                    et.recurDayOfMonth=Integer.parseInt(recur);
                    // BYMONTHDAY=-1 is stored by weekday instead: type 3, all seven day bits (127)
                    // and week 5, the same week value that applyRecurrenceDay uses for -1.
                    if(et.recurDayOfMonth==-1)
                    {
                        et.recurDayOfMonth=0;
                        et.recurType = 3;
                        et.recurDayOfWeek = 127;
                        et.recurWeekOfMonth=5;
                    }
                } else {
                    // Without BYMONTHDAY, a BYDAY value such as 2TU is needed; applyRecurrenceDay
                    // decodes it into week and weekday.
                    recur = extractRuleValue(recurrenceRule, "BYDAY=");
                    if (recur!=null) {
                        et.recurType = 3;
                        applyRecurrenceDay(et,recurrenceRule,recur);
                    }
                }
            } else if (recur.equalsIgnoreCase("YEARLY")) {
                et.recurType = 5;
                // BYMONTH gives the month. The day is then decided as in the monthly case, with
                // type 6 instead of 3 for weekday rules.
                recur = extractRuleValue(recurrenceRule, "BYMONTH=");
                if (recur!=null) {
                    et.recurMonthOfYear=Integer.parseInt(recur);
                }
                recur = extractRuleValue(recurrenceRule, "BYMONTHDAY=");
                if (recur!=null) {
                    et.recurDayOfMonth=Integer.parseInt(recur);
                    if(et.recurDayOfMonth==-1)
                    {
                        et.recurDayOfMonth=0;
                        et.recurType = 6;
                        et.recurDayOfWeek = 127;
                        et.recurWeekOfMonth=5;
                    }
                } else {
                    recur = extractRuleValue(recurrenceRule, "BYDAY=");
                    if (recur!=null) {
                        et.recurType = 6;
                        applyRecurrenceDay(et,recurrenceRule,recur);
                    }
                }
            }
            // INTERVAL, COUNT and UNTIL are read for every frequency.
            recur = extractRuleValue(recurrenceRule, "INTERVAL=");
            if (recur!=null) {
                et.recurInterval=Integer.parseInt(recur);
            }
            recur = extractRuleValue(recurrenceRule, "COUNT=");
            if (recur!=null) {
                et.recurOccurrences=Integer.parseInt(recur);
            }
            recur = extractRuleValue(recurrenceRule, "UNTIL=");
            // Only the first eight characters (YYYYMMDD) are used. For example,
            // UNTIL=20121231T235959Z gives 2012-12-31T00:00:00.000Z, so the time is dropped. A
            // value shorter than eight characters is logged, and recurUntil stays as it was.
            if (recur!=null) {
                try {
                    final String year = recur.substring(0, 4);
                    final String month = recur.substring(4, 6);
                    final String day = recur.substring(6, 8);
                    recur =  year + "-" + month + "-" + day;
                    et.recurUntil = String.format(Locale.US,
                            "%sT00:00:00.000Z",
                            recur);

                } catch (Exception e) {
                    e.printStackTrace();
                    EasLog.error(TAG, "TASK Err : get recurrence Due date format ERROR  " + et.toString());
                }
            }
        }
    }

    /**
     * Decodes the BYDAY value of a monthly or yearly rule into recurDayOfWeek and
     * recurWeekOfMonth. MO,TU,WE,TH,FR becomes 62 (2+4+8+16+32) and SU,SA becomes 65 (1+64), each
     * taking BYSETPOS as the week with -1 mapped to 5. Without BYSETPOS, neither field changes.
     */
    private void applyRecurrenceDay(EasTask et, String recurrenceRule, String day) {
        if(day.equalsIgnoreCase("MO,TU,WE,TH,FR")) {
            day= extractRuleValue(recurrenceRule, "BYSETPOS=");
            if (day!=null) {
                et.recurDayOfWeek = 62;
                if (day.equalsIgnoreCase("-1")) {
                    et.recurWeekOfMonth = 5;
                } else {
                    et.recurWeekOfMonth = Integer.parseInt(day);
                }
            }

        } else if(day.equalsIgnoreCase("SU,SA")) {
            day= extractRuleValue(recurrenceRule, "BYSETPOS=");
            if (day!=null) {
                et.recurDayOfWeek = 65;
                if (day.equalsIgnoreCase("-1")) {
                    et.recurWeekOfMonth = 5;
                } else {
                    et.recurWeekOfMonth = Integer.parseInt(day);
                }
            }
        }
        else {
            // Otherwise the value is one ordinal plus one weekday, and splitting on the two
            // letters leaves the number. For example, 2TU gives [2], so week 2 and day 4, and -1FR
            // gives week 5 and day 32. Only the first weekday found in SU to SA order is taken,
            // and it replaces recurDayOfWeek instead of being ORed in.
            final String[] list = day.split("[a-zA-Z]{2}");
            if (list != null && list.length == 1) {
                et.recurWeekOfMonth = Integer.parseInt(list[0]);
                if (et.recurWeekOfMonth == -1) {
                    et.recurWeekOfMonth = 5;
                }
            }
            if (day.contains("SU")) {
                et.recurDayOfWeek = 1;
            } else if (day.contains("MO")) {
                et.recurDayOfWeek = 2;
            } else if (day.contains("TU")) {
                et.recurDayOfWeek = 4;
            } else if (day.contains("WE")) {
                et.recurDayOfWeek = 8;
            } else if (day.contains("TH")) {
                et.recurDayOfWeek = 16;
            } else if (day.contains("FR")) {
                et.recurDayOfWeek = 32;
            } else if (day.contains("SA")) {
                et.recurDayOfWeek = 64;
            }
        }
    }


    /**
     * Returns the text after the first occurrence of ruleName, up to the next semicolon or the
     * end; null when either argument is null or the name is absent. For example,
     * FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=2 gives MO,WE for BYDAY= and 2 for INTERVAL=. The match is
     * a plain substring search and is not aligned to key boundaries.
     */
    private String extractRuleValue(String recurrenceRule, String ruleName) {
        String result = null;
        if (recurrenceRule != null && ruleName != null) {
            int index = recurrenceRule.indexOf(ruleName);
            if (index != -1) {
                int start = index + ruleName.length();
                int end = recurrenceRule.indexOf(";", start);
                if (end != -1) {
                    result = recurrenceRule.substring(start, end);
                } else {
                    result = recurrenceRule.substring(start);
                }
            }
        }
        return result;
    }

    /** The server's task changes of the current Sync round; commitRound applies them. */
    private final ArrayList<EasTask> serverAdds = new ArrayList<EasTask>();
    /**
     * Like serverAdds above, these lists fill in server order through applyServerItem and are
     * emptied in commitRound's finally, whether or not applying succeeded.
     */
    private final ArrayList<EasTask> serverChanges = new ArrayList<EasTask>();
    private final ArrayList<EasTask> serverDeletes = new ArrayList<EasTask>();

    /**
     * Builds an EasTask for one server item and queues it by command: Add goes to serverAdds,
     * Change to serverChanges, and any other command to serverDeletes. Only Add and Change read
     * data, so a queued delete carries just its server id.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void applyServerItem(String command, String serverId, HashMap<String, Object> data) {
        EasTask task = new EasTask();
        task.serverId = serverId;
        if ("Add".equals(command) || "Change".equals(command)) {
            task.subject = (String) data.get("Subject");
            Object body = data.get("Body");
            // Body may arrive as a nested map whose Data entry holds the text, or as a plain
            // string.
            task.description = body instanceof HashMap ? (String) ((HashMap<String, Object>) body).get("Data") : (String) body;
            if (data.get("Categories") instanceof HashMap) {
                Object c = ((HashMap<String, Object>) data.get("Categories")).get("Category");
                // Several Category entries arrive as a list and are joined with commas, which
                // writeTask splits again when sending; [Work, Home] becomes Work,Home.
                task.categories = c instanceof ArrayList ? TextUtils.join(",", (ArrayList<Object>) c) : (String) c;
            }
            task.importance = (String) data.get("Importance");
            // These flags are true only for the exact text 1; an absent value or 0 gives false.
            task.complete = "1".equals(data.get("Complete"));
            task.dateCompleted = (String) data.get("DateCompleted");
            task.dueDate = (String) data.get("DueDate");
            task.utcDueDate = (String) data.get("UtcDueDate");
            task.startDate = (String) data.get("StartDate");
            task.utcStartDate = (String) data.get("UtcStartDate");
            task.reminderSet = "1".equals(data.get("ReminderSet"));
            task.reminderTime = (String) data.get("ReminderTime");
            task.sensitivity = (String) data.get("Sensitivity");
            if (data.get("Recurrence") instanceof HashMap) {
                readRecurrence(task, (HashMap<String, Object>) data.get("Recurrence"));
            }
        }
        ("Add".equals(command) ? serverAdds : "Change".equals(command) ? serverChanges : serverDeletes).add(task);
    }

    /** The Recurrence elements (shared by tasks and calendar items) into the task's recur fields. */
    static void readRecurrence(EasTask task, HashMap<String, Object> r) {
        // An absent or empty Type gives -1, which writeTask reads as no recurrence. Every other
        // absent number becomes 0, which writeTask omits for the count, interval, day, week and
        // month fields. Start and Until stay as the server's strings.
        task.recurType = toInt(r.get("Type"), -1);
        task.recurStart = (String) r.get("Start");
        task.recurUntil = (String) r.get("Until");
        task.recurOccurrences = toInt(r.get("Occurrences"), 0);
        task.recurInterval = toInt(r.get("Interval"), 0);
        task.recurDayOfWeek = toInt(r.get("DayOfWeek"), 0);
        task.recurDayOfMonth = toInt(r.get("DayOfMonth"), 0);
        task.recurWeekOfMonth = toInt(r.get("WeekOfMonth"), 0);
        task.recurMonthOfYear = toInt(r.get("MonthOfYear"), 0);
        task.recurRegenerate = toInt(r.get("Regenerate"), 0);
        task.recurDeadOccur = toInt(r.get("DeadOccur"), 0);
    }

    /**
     * Returns otherwise for null, non-String or empty values; a non-numeric string makes parseInt
     * throw NumberFormatException to the caller. For example, "3" gives 3, and null with -1 gives
     * -1.
     */
    private static int toInt(Object value, int otherwise) {
        return value instanceof String && !TextUtils.isEmpty((String) value) ? Integer.parseInt((String) value) : otherwise;
    }

    /** The tasks added here that the current round sends; the local ids and the server ids it sends. */
    private final ArrayList<EasTask> sentAdds = new ArrayList<EasTask>();
    /**
     * addResponses gets the sentAdds tasks the server accepted, with serverId filled in, until
     * commitRound passes them to updateServerIds.
     */
    private final ArrayList<EasTask> addResponses = new ArrayList<EasTask>();
    /**
     * sentIds holds the local _id of every sent add and change, later joined into updateSyncKey's
     * _id IN list. sentDeletes holds SQL-quoted server ids, so they can go straight into the
     * serverId IN list.
     */
    private final ArrayList<String> sentIds = new ArrayList<String>();
    private final ArrayList<String> sentDeletes = new ArrayList<String>();

    /** The tasks added, changed and deleted here since the last sync, as Sync commands. */
    @Override
    protected boolean writeLocalChanges(WbxmlSerializer s) {
        ArrayList<EasTask> added = new ArrayList<EasTask>();
        ArrayList<EasTask> changed = new ArrayList<EasTask>();
        ArrayList<String> deleted = new ArrayList<String>();
        // The sent lists are reset on every call, even when nothing is sent, so commitRound clears
        // marks only for this round's items. When there is nothing to send, the method returns
        // false and writes no Commands element. Otherwise it writes Adds, then Changes, then
        // Deletes.
        getDeviceChanges(added, changed, deleted);
        sentAdds.clear();
        sentIds.clear();
        sentDeletes.clear();
        if (added.isEmpty() && changed.isEmpty() && deleted.isEmpty()) {
            return false;
        }
        s.startTag(null, "Commands");
        for (EasTask task : added) {
            // Adds carry the local _id as ClientId, and applyServerResponse matches the server's
            // reply by it.
            s.startTag(null, "Add").startTag(null, "ClientId").text(task.id).endTag(null, "ClientId");
            writeTask(s, task);
            s.endTag(null, "Add");
            sentAdds.add(task);
            sentIds.add(task.id);
        }
        for (EasTask task : changed) {
            // Changes are addressed by server id; getDeviceChanges lists a dirty row as a Change
            // only when it has one.
            s.startTag(null, "Change").startTag(null, "ServerId").text(task.serverId).endTag(null, "ServerId");
            writeTask(s, task);
            s.endTag(null, "Change");
            sentIds.add(task.id);
        }
        for (String serverId : deleted) {
            s.startTag(null, "Delete").startTag(null, "ServerId").text(serverId).endTag(null, "ServerId").endTag(null, "Delete");
            sentDeletes.add(DatabaseUtils.sqlEscapeString(serverId));
        }
        s.endTag(null, "Commands");
        return true;
    }

    /** The ApplicationData of a task (Tasks code page, in the order of its schema). */
    private void writeTask(WbxmlSerializer s, EasTask task) {
        s.startTag(null, "ApplicationData");
        // When account.timeZoneOffset is 12 or more, the description goes as an AirSyncBase Body
        // with Type 1 and Data; otherwise it goes as a plain Tasks Body element. The Data text is
        // written without the emptiness check that element applies.
        if (account.timeZoneOffset >= 12) {
            s.startTag("AirSyncBase", "Body").startTag(null, "Type").text("1").endTag(null, "Type");
            s.startTag(null, "Data").text(task.description).endTag(null, "Data").endTag(null, "Body");
        } else {
            element(s, "Body", task.description);
        }
        element(s, "Subject", task.subject);
        element(s, "Importance", task.importance);
        element(s, "UtcStartDate", task.utcStartDate);
        element(s, "StartDate", task.startDate);
        element(s, "UtcDueDate", task.utcDueDate);
        element(s, "DueDate", task.dueDate);
        // Categories are written only when non-empty, one Category per comma-separated part.
        if (!TextUtils.isEmpty(task.categories)) {
            s.startTag("Tasks", "Categories");
            for (String category : task.categories.split(",")) {
                element(s, "Category", category);
            }
            s.endTag(null, "Categories");
        }
        // recurType -1, which readRecurrence gives for an absent Type, means no Recurrence
        // element. A zero count, interval, day, week or month is left out. Regenerate and
        // DeadOccur are always written, 0 included.
        if (task.recurType != -1) {
            s.startTag("Tasks", "Recurrence");
            element(s, "Type", String.valueOf(task.recurType));
            element(s, "Start", task.recurStart);
            element(s, "Until", task.recurUntil);
            element(s, "Occurrences", task.recurOccurrences == 0 ? null : String.valueOf(task.recurOccurrences));
            element(s, "Interval", task.recurInterval == 0 ? null : String.valueOf(task.recurInterval));
            element(s, "DayOfWeek", task.recurDayOfWeek == 0 ? null : String.valueOf(task.recurDayOfWeek));
            element(s, "DayOfMonth", task.recurDayOfMonth == 0 ? null : String.valueOf(task.recurDayOfMonth));
            element(s, "WeekOfMonth", task.recurWeekOfMonth == 0 ? null : String.valueOf(task.recurWeekOfMonth));
            element(s, "MonthOfYear", task.recurMonthOfYear == 0 ? null : String.valueOf(task.recurMonthOfYear));
            element(s, "Regenerate", String.valueOf(task.recurRegenerate));
            element(s, "DeadOccur", String.valueOf(task.recurDeadOccur));
            s.endTag(null, "Recurrence");
        }
        // DateCompleted goes out only for completed tasks, and ReminderTime only when a reminder
        // is set, whatever those fields hold otherwise.
        element(s, "Complete", task.complete ? "1" : "0");
        element(s, "DateCompleted", task.complete ? task.dateCompleted : null);
        element(s, "Sensitivity", task.sensitivity);
        element(s, "ReminderTime", task.reminderSet ? task.reminderTime : null);
        element(s, "ReminderSet", task.reminderSet ? "1" : "0");
        s.endTag(null, "ApplicationData");
    }

    /** A Tasks element with the text; nothing for no text. */
    private static void element(WbxmlSerializer s, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            s.startTag("Tasks", name).text(value).endTag(null, name);
        }
    }

    /** A task added here got its server id. */
    @Override
    protected void applyServerResponse(String command, String clientId, String serverId, String status) {
        // Only Add responses with status 1 are used; other commands, and adds with any other
        // status, are logged. Every sentAdds task whose local id equals clientId gets the server
        // id and is queued for updateServerIds.
        if (!"Add".equals(command) || !"1".equals(status)) {
            EasLog.warn(TAG, account.accountId, command + " " + clientId + "/" + serverId + ": status " + status);
            return;
        }
        for (EasTask task : sentAdds) {
            if (task.id.equals(clientId)) {
                task.serverId = serverId;
                addResponses.add(task);
            }
        }
    }

    /**
     * Writes the round's server changes to the task store and the server ids of the tasks added
     * here, then keeps the new key and clears the marks of what was sent.
     */
    @Override
    protected void commitRound(String newSyncKey) {
        try {
            // The buffers are cleared in finally. An exception here therefore drops this round's
            // server changes and skips updateSyncKey, which leaves the old key and the sent marks
            // in place.
            applyServerChanges(serverAdds, serverChanges, serverDeletes);
            updateServerIds(addResponses);
        } finally {
            serverAdds.clear();
            serverChanges.clear();
            serverDeletes.clear();
            addResponses.clear();
        }
        // An empty sent list passes null, so updateSyncKey skips that operation instead of
        // building IN (). Ids 12 and 15 give _id IN (12,15).
        updateSyncKey(newSyncKey, sentIds.isEmpty() ? null : TextUtils.join(",", sentIds),
                sentDeletes.isEmpty() ? null : TextUtils.join(",", sentDeletes));
        // The sent lists are cleared only after the key update succeeded. A SyncException from
        // updateSyncKey leaves them set until the next writeLocalChanges resets them.
        sentIds.clear();
        sentDeletes.clear();
    }

    /**
     * Used both for sync permission and, in setColId and hasValidColId, for where the collection
     * id is stored.
     */
    public static boolean isTaskProviderAvailable(Context context) {
        return SyncSource.isProviderInstalled(context, "com.htc.task");
    }

    /**
     * False for a null context or a null server name, and false when the name equals a
     * GMAIL_SERVER_NAMES entry ignoring case. Otherwise it is true only if the task provider is
     * installed.
     */
    public static boolean isTaskSyncAllowed(Context context, String serverName) {
        if (context == null) {
            if (DEBUG) EasLog.warn(TAG, "isTaskSyncAllow error: context is null.");
            return false;
        }
        if (serverName != null) {
            for (String name : GMAIL_SERVER_NAMES) {
                if (name.equalsIgnoreCase(serverName)) return false;
            }
            return isTaskProviderAvailable(context);
        } else {
            if (DEBUG) EasLog.warn(TAG, "isTaskSyncAllow error: serverName is null.");
            return false;
        }
    }

    @Override
    public Uri toSyncAdapterUri(Uri uri) {
        return buildSyncAdapterUri(uri, null, null);
    }

    /**
     * Appends caller_is_syncadapter=true to the URI; accountName and accountType are accepted but
     * not added.
     */
    public static Uri buildSyncAdapterUri(Uri uri, String accountName, String accountType) {
        final Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
        return builder.build();
    }

    public void reportResult() {
        // Maps getResultCode to a report for the server host: 0 reports 200 with no error, 1
        // reports 400 with code 1, and any other code reports nothing.
        int resultCode = getResultCode();
        if (resultCode == 0) {
            StatusReporter.report(context, account.serverHost, 200, 0, null);
        } else if (resultCode == 1) {
            StatusReporter.report(context, account.serverHost, 400, resultCode, "ERROR");
        }
    }

    /** Tells the task app its refresh failed: the account has no task folder on the server. */
    public void notifyRefreshFailed() {
        // Sends the same 400 report with code 1 that reportResult sends for a failed result.
        StatusReporter.report(context, account.serverHost, 400, 1, "ERROR");
    }

    /**
     * Runs fixDateTimeFormat on each non-empty date field of a server task, changing the task in
     * place.
     */
    private void normalizeDates(EasTask task) {
        if(!TextUtils.isEmpty(task.dueDate))
            task.dueDate = fixDateTimeFormat(task.dueDate);
        if(!TextUtils.isEmpty(task.utcDueDate))
            task.utcDueDate = fixDateTimeFormat(task.utcDueDate);
        if(!TextUtils.isEmpty(task.startDate))
            task.startDate = fixDateTimeFormat(task.startDate);
        if(!TextUtils.isEmpty(task.utcStartDate))
            task.utcStartDate = fixDateTimeFormat(task.utcStartDate);
        if(!TextUtils.isEmpty(task.reminderTime))
            task.reminderTime = fixDateTimeFormat(task.reminderTime);
        if(!TextUtils.isEmpty(task.recurStart))
            task.recurStart = fixDateTimeFormat(task.recurStart);
        if(!TextUtils.isEmpty(task.dateCompleted))
            task.dateCompleted = fixDateTimeFormat(task.dateCompleted);
    }

    private String fixDateTimeFormat(String dateTimeString) {
        if(TextUtils.isEmpty(dateTimeString)) {
            EasLog.warn(TAG, "processDateTimeFormat(): Datetime string is null.");
            return dateTimeString;
        }
        // Only strings for which a Time built from them gives 0 from toMillis(false) are
        // rewritten; the others are returned as they came.
        Time time = new Time(dateTimeString);
        if(time.toMillis(false)==0) {
            String [] dateTime = dateTimeString.split("T");
            // A string without a T separator is returned unchanged.
            if(dateTime.length<2) {
                EasLog.warn(TAG, "processDateTimeFormat(): Datetime string length < 2 ("+dateTimeString+"), return original string.");
                return dateTimeString;
            }
            // Split the time part on punctuation into hour, minute, second and the rest
            String [] timeSegments = dateTime[1].split("\\p{Punct}");
            // Exactly four parts are needed. For example, 2012-05-01T10:30:00:000Z splits into 10,
            // 30, 00 and 000Z and is rebuilt as 2012-05-01T10:30:00.000Z. 2012-05-01T10:30Z gives
            // two parts and falls back to midnight, 2012-05-01T00:00:00.000Z.
            if(timeSegments.length!=4) {
                EasLog.warn(TAG, "processDateTimeFormat(): Datetime string exception("+dateTimeString+"), return workaround string");
                return dateTime[0]+"T00:00:00.000Z";
            }
            if(DEBUG) EasLog.debug(TAG, "processDateTimeFormat(): Fix incorrect datetime string.");
            return dateTime[0]+"T"+timeSegments[0]+":"+timeSegments[1]+":"+timeSegments[2]+"."+timeSegments[3];
        }
        return dateTimeString;
    }

	@Override
	public boolean isSyncAllowed(Context context) {
		// The account's domain is the server name compared against GMAIL_SERVER_NAMES.
		return isTaskSyncAllowed(context, this.getAccount().domain);
	}

	@Override
	public boolean isProviderAvailable(Context context) {
		return isTaskProviderAvailable(context);
	}

	/**
	 * Only when isSyncAllowed holds, the account is marked syncable (1) for this source's
	 * authority and the source is enabled and activated. setEnabled(true) also empties the key and
	 * collection id and saves them.
	 */
	public void onPackageAdded() {
		if(DEBUG) EasLog.debug(TAG, account, "handleIntentPackageAdded: >");
		if(isSyncAllowed(context)) {
			Account androidAccount = EasCommonUtil.toAndroidAccount(getAccount());
			context.getContentResolver().setIsSyncable(androidAccount, getAuthority(), 1);
			setEnabled(true);
			setActive(true);
		} else {
			EasLog.warn(TAG, account, "handleIntentPackageAdded: is not sync allow");
		}
		if(DEBUG) EasLog.debug(TAG, account, "handleIntentPackageAdded: <");
	}

	/**
	 * Disables and deactivates the source and saves its state, logging any failure, then marks the
	 * account not syncable (0) for the authority even if those steps failed. Once the provider is
	 * gone, the saveData2 inside setEnabled returns early, because isSyncAllowed needs the
	 * provider.
	 */
	public void onPackageRemoved() {
		if(DEBUG) EasLog.debug(TAG, account, "handleIntentPackageRemoved: >");
		try{
			setEnabled(false);
			setActive(false);
			saveState();
		}catch(Exception e) {
			EasLog.warn(TAG, account, "handleIntentPackageRemoved: Exception!");
		}

		Account androidAccount = EasCommonUtil.toAndroidAccount(getAccount());
		context.getContentResolver().setIsSyncable(androidAccount, getAuthority(), 0);
		if(DEBUG) EasLog.debug(TAG, account, "handleIntentPackageRemoved: <");
	}

	/**
	 * Loads the stored settings; the constructor calls it after the URIs are set and before
	 * maxItems and refreshStatus.
	 */
	public void initialize() {
        loadSettings();
    }

}
