/*
 * Links an Exchange account's calendar with Android's calendar provider for ActiveSync.
 * Per-collection sync state (key, collection id, status, last sync time, error code, changed flag)
 * is kept both in a prefs file and in the cal_sync1 to cal_sync6 columns of the account's calendar
 * rows. A round runs as follows: writeLocalChanges turns the store's local changes into Add,
 * Change and Delete commands and remembers them, applyServerItem queues the server's adds, changes
 * and deletes, and applyServerResponse pairs server ids with the events added here. commitRound
 * then writes all of it through calendarStore and stores the new key. Provider reads and writes
 * are delegated to calendarStore, which is handed this source.
 */
package com.htc.android.mail.eassvc.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasTask;
import com.htc.android.mail.eassvc.account.FolderInfo;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.calendar.CalendarUris;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.ActiveSyncTimeZone;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.util.MailAccountCustomization;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class CalendarSyncSource extends SyncSource {
    
    private static final boolean DEBUG = DebugFlags.debugBuild;
    private static final String TAG = "CalendarSyncSource";
    
    /**
     * Does the provider work for this source; it is built with this source, so it can call back
     * into it.
     */
    private CalendarUris calendarStore;
    
    /**
     * Event count read in loadData; a failed read leaves the earlier value.
     */
    private long loadedCount;
    
    public CalendarSyncSource(Context ctx, ExchangeAccount account, EASAppSvc.DelayMsgQueue queue) {
        super(ctx, account, 2, CalendarContract.AUTHORITY, queue);
        
        File accountDir = AccountBuilder.getAccountDir(ctx, account.accountId);
        this.prefsFile = new File (accountDir, "eas_cal.prefs");
        // Calendar rows are always addressed as the sync adapter for this account, as
        // addAccountParams builds.
        this.calendarUri = addAccountParams(CalendarContract.Calendars.CONTENT_URI);
        
        CalendarSyncListener listener = new CalendarSyncListener(ctx, this.account);
        // Mode 2 keeps the listener from writing to the debug settings store, which it does only
        // in mode 3.
        listener.setMode(2);
        setSyncListener(listener);
        this.calendarStore = new CalendarUris(ctx, account, this);
        // Without calendar permission nothing is loaded; the call can be made again later and
        // returns early once initialized.
        checkPermissionAndLoadData();
        stage = 5;
        initialize();
    }

    public void checkPermissionAndLoadData() {
        if (isInitialized()) {
            EasLog.info(TAG, account.accountId, "checkPermissionAndLoadData, has inited");
            return;
        }

        // Loading happens at most once and only with calendar permission; ensureSyncAccount runs
        // before loadSyncData.
        if (!EasSvcHelper.hasPermissions(context, EasSvcHelper.CALENDAR_PERMISSIONS)) {
            EasLog.error(TAG, account.accountId, "checkPermissionAndLoadData: no permission");
            return;
        }
        
        EasLog.info(TAG, account.accountId, "checkPermissionAndLoadData: permission OK, loadCalendarData");
        AccountBuilder.ensureSyncAccount(context, account);
        loadSyncData();
    }

    /**
     * @see com.htc.android.mail.eassvc.core.SyncSource#initColumnNames()
     */
    @Override
    public void initColumnNames() {
        // Maps the base class's sync-state fields onto the provider's six cal_sync columns of each
        // calendar row.
        super.initColumnNames();
        syncKeyColumn = "cal_sync1";
        collectionIdColumn = "cal_sync2";
        statusColumn = "cal_sync3";
        lastSyncTimeColumn = "cal_sync4";
        errorCodeColumn = "cal_sync5";
        flagColumn = "cal_sync6";
        accountNameColumn = "account_name";
        // Rows match on account name and type, the same pair addAccountParams adds to the URI, so
        // updates touch only this account's calendars.
        selection = "account_name = '" + account.emailAddress
                + "' AND account_type = '" + account.packageName + "'";
    }

    @Override
    public synchronized AndroidHttpClient getHttpClient() {
        AndroidHttpClient httpClient = super.getHttpClient();
        // After any retry the client gets a 120000 ms timeout (120*1000); on the first attempt the
        // base client is returned as is.
        if(retryCount > 0) {           
            if (DEBUG) {
                EasLog.verbose(TAG, "Retry count = " + retryCount + ", set timeout to 120000");
            }
            setTimeout(120*1000);
        }
        return httpClient;
    }

    @Override
    protected void onPrepare() {

    }
    
    public boolean applyServerChanges (ArrayList<FolderInfo> cache
            , ArrayList<FolderInfo> added, ArrayList<String> deleted) {
        // commitRound passes null for the cache.
        return calendarStore.applyServerChanges(cache, added, deleted);
    }

    @Override
    protected int getSyncType() {
        // The configured maximum calendar window size serves as the sync type value.
        return MailAccountCustomization.getCalendarMaxWindowSize();
    }
    
    public boolean commitChanges(ArrayList<FolderInfo> save
            , ArrayList<FolderInfo> update, ArrayList<FolderInfo> delete) throws OperationApplicationException, RemoteException {
        return calendarStore.commitChanges(save, update, delete);
    }
    
    public void updateSyncKeyAndTracker (String synckey, String id
            , String syncUpdateTracker, String syncDeleteTracker, ArrayList<FolderInfo> update, ArrayList<FolderInfo> delete) {
        EasLog.debug(TAG, account, "- updateSynckeyAndTracker() : from " + this.syncKey + " to " + synckey + ", type=" + getType());
        if(DEBUG) { 
            EasLog.verbose(TAG, account, "update id =" +syncUpdateTracker + ", delete id = " + syncDeleteTracker);
        }
        
        // The store gets the key and trackers with a final false; the key is then kept in memory
        // and in the prefs file.
        calendarStore.updateSyncKeyAndTracker(synckey, id, syncUpdateTracker, syncDeleteTracker, update, delete, false);
        syncKey = synckey;
        try {
            savePrefsFile();
        } catch(Exception e) {
            EasLog.error(TAG, account, "updateSynckeyAndTracker(" + synckey + ") exception: " + e.getMessage());
        }
    }
    
    public int getPendingCount() {
        return calendarStore.getPendingCount();
    }
    
    public ArrayList<FolderInfo> getItemsByIds(ArrayList<String> ids) {
        return calendarStore.getItemsByIds(ids);
    }
    
    public boolean deleteItems(ArrayList<FolderInfo> items) throws OperationApplicationException, RemoteException {
        return calendarStore.deleteItems(items);
    }
    
    public void clearTracker() {
        calendarStore.clearTracker();
    }
    
    @Override
    public void finishSync(boolean isSyncFave) {
        // Pending changes are flushed before the store finishes, and its tracker is saved before
        // the store is released.
        calendarStore.flushPendingChanges();
        calendarStore.finishSync(isSyncFave);
        calendarStore.saveTracker();
        calendarStore.release();
    }

    @Override
    protected void saveSyncState() {
        if(DEBUG) {
            EasLog.info(TAG, account.accountId, "- saveData()" + ":type=" + getType());
        }
        
        // dirty is set before both writes, whether or not they succeed.
        dirty = true;
        try {
            savePrefsFile();
        } catch(Exception e) {
            EasLog.verbose(TAG, account.accountId, "saveData(file): ", e);
        }
        
        if(calendarUri != null) {
            // The lock on calendarUri keeps concurrent saves from interleaving their provider
            // updates.
            synchronized (calendarUri) {                
                // One update writes the state to every calendar row of this account that the
                // selection matches.
                String sel = selection;
                ContentValues values = new ContentValues();
                values.put(syncKeyColumn, syncKey);
                // An empty collection id is left out, so a value already stored stays.
                if(!TextUtils.isEmpty(collectionId)) {
                values.put(collectionIdColumn, collectionId);
                }
                values.put(statusColumn, lastSyncInfo.status);
                values.put(lastSyncTimeColumn, lastSyncInfo.lastSyncTime);
                values.put(errorCodeColumn, lastSyncInfo.errorCode);
                // changed is stored as 1 or 0.
                values.put(flagColumn, changed ? 1:0);
                int count = context.getContentResolver().update(addAccountParams(calendarUri), values, sel, null);
                // No updated row means this account's calendar rows are not there yet;
                // ensureSyncAccount runs and the update is tried once more, and the count of that
                // second try is not checked.
                if(count < 1) {
                    if(DEBUG) {
                        EasLog.info(TAG, account.accountId, "saveData: create easSyncInfo column. type=" + getType() + ", mSyncKey=" + syncKey + ", mCollID=" + collectionId);
                    }
                    AccountBuilder.ensureSyncAccount(context, account);
                    // must update second time, because first update is aim to create easSync column!
                    context.getContentResolver().update(addAccountParams(calendarUri), values, sel, null);
                }
            }
        }
    }

    @Override
    protected void loadData() {
        EasLog.info(TAG, account.accountId, "loadData");
        super.loadData();
        
        // A failure to count items is logged and leaves loadedCount unchanged.
        try {
            loadedCount = calendarStore.loadItemCount();
        } catch (Exception e) {
            EasLog.verbose(TAG, account, e);
        }
    }

    /**
     * @see com.htc.android.mail.eassvc.core.SyncSource#addAccountParams(android.net.Uri)
     */
    @Override
    public Uri addAccountParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        // caller_is_syncadapter=true lets the calendar provider accept writes to the sync columns,
        // such as cal_sync1.
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        if (account.emailAddress != null) {
            builder   .appendQueryParameter("account_name", account.emailAddress)
                      .appendQueryParameter("account_type", account.packageName);
        }
        return builder.build();
    }
    
    public String getSyncKeyColumn() {
        return syncKeyColumn;
    }

    /**
     * @see com.htc.android.mail.eassvc.core.SyncSource#isSupported(android.content.Context)
     */
    @Override
    public boolean isSupported(Context ctx) {
        // Calendar is reported supported for any context; isEnabled is likewise always true.
        return true;
    }

    /**
     * @see com.htc.android.mail.eassvc.core.SyncSource#isEnabled(android.content.Context)
     */
    @Override
    public boolean isEnabled(Context ctx) {
        return true;
    }
    
    /** The server's calendar changes of the current Sync round; commitRound applies them. */
    private final ArrayList<FolderInfo> serverItems = new ArrayList<FolderInfo>();
    private final ArrayList<String> serverDeletes = new ArrayList<String>();

    @Override
    protected void applyServerItem(String command, String serverId, HashMap<String, Object> data) {
        // Any command other than Add or Change, such as Delete, is queued as a deletion by server
        // id; nothing reaches the provider until commitRound.
        if ("Add".equals(command) || "Change".equals(command)) {
            FolderInfo item = toEvent(data);
            item.serverId = serverId;
            serverItems.add(item);
        } else {
            serverDeletes.add(serverId);
        }
    }

    /** A server calendar item (Calendar code page elements) as the store takes it. */
    @SuppressWarnings("unchecked")
    static FolderInfo toEvent(HashMap<String, Object> data) {
        FolderInfo item = new FolderInfo();
        item.subject = (String) data.get("Subject");
        item.location = (String) data.get("Location");
        Object body = data.get("Body");
        // Body comes either as a nested map, whose Data element is taken, or as plain text; a
        // nested map without Data gives null.
        item.body = body instanceof HashMap ? (String) ((HashMap<String, Object>) body).get("Data") : (String) body;
        item.organizerEmail = (String) data.get("OrganizerEmail");
        item.organizerName = (String) data.get("OrganizerName");
        // AllDayEvent is true only for the exact string "1".
        item.allDayEvent = "1".equals(data.get("AllDayEvent"));
        item.startTime = (String) data.get("StartTime");
        item.endTime = (String) data.get("EndTime");
        item.dtStamp = (String) data.get("DtStamp");
        item.timeZone = (String) data.get("TimeZone");
        item.uid = (String) data.get("UID");
        // Reminder is parsed only when it is a string; a non-numeric string throws
        // NumberFormatException out of toEvent.
        if (data.get("Reminder") instanceof String) {
            item.reminder = Long.parseLong((String) data.get("Reminder"));
        }
        if (data.get("Recurrence") instanceof HashMap) {
            // the tasks' recurrence has the same elements; EasTask writes the RRULE
            EasTask recurrence = new EasTask();
            TaskSyncSource.readRecurrence(recurrence, (HashMap<String, Object>) data.get("Recurrence"));
            // rRule is read after toContentValues and is the only value taken from the task.
            recurrence.toContentValues();
            item.recurrenceRule = recurrence.rRule;
        }
        return item;
    }

    /** The events added here that the current round sends; the changed and deleted ones. */
    private final ArrayList<FolderInfo> sentAdds = new ArrayList<FolderInfo>();
    /**
     * Added events that the server answered with status "1", now holding their server ids;
     * commitRound writes them and empties the list.
     */
    private final ArrayList<FolderInfo> addResponses = new ArrayList<FolderInfo>();
    private final ArrayList<FolderInfo> sentChanges = new ArrayList<FolderInfo>();
    private final ArrayList<FolderInfo> sentDeletes = new ArrayList<FolderInfo>();

    /** The events added, changed and deleted here since the last sync, as Sync commands. */
    @Override
    protected boolean writeLocalChanges(WbxmlSerializer s) {
        // The lists are cleared on each call, so they hold only what this round sends.
        sentAdds.clear();
        sentChanges.clear();
        sentDeletes.clear();
        boolean started = false;
        for (FolderInfo item : calendarStore.getLocalChanges()) {
            if (item.cancelled) {
                // one never sent to the server only goes from here
                sentDeletes.add(item);
                // A cancelled item that has a server id goes on to emit a Delete; one without a
                // server id emits nothing but stays in sentDeletes, so commitRound still passes it
                // to the store.
                if (TextUtils.isEmpty(item.serverId)) {
                    continue;
                }
            }
            // Commands opens lazily, so a round with nothing to send writes no empty Commands
            // element and returns false.
            if (!started) {
                s.startTag(null, "Commands");
                started = true;
            }
            if (item.cancelled) {
                s.startTag(null, "Delete").startTag(null, "ServerId").text(item.serverId).endTag(null, "ServerId").endTag(null, "Delete");
            } else if (TextUtils.isEmpty(item.serverId)) {
                // The local id goes out as ClientId, and applyServerResponse matches the server's
                // answer against it in sentAdds.
                s.startTag(null, "Add").startTag(null, "ClientId").text(item.id).endTag(null, "ClientId");
                writeEvent(s, item);
                s.endTag(null, "Add");
                sentAdds.add(item);
            } else {
                s.startTag(null, "Change").startTag(null, "ServerId").text(item.serverId).endTag(null, "ServerId");
                writeEvent(s, item);
                s.endTag(null, "Change");
                sentChanges.add(item);
            }
        }
        if (started) {
            s.endTag(null, "Commands");
        }
        return started;
    }

    /** The ApplicationData of an event (Calendar code page, in the order of its schema). */
    private void writeEvent(WbxmlSerializer s, FolderInfo item) {
        // Every event is sent with the device's current default time zone, not with the item's own
        // timeZone field.
        ActiveSyncTimeZone timeZone = new ActiveSyncTimeZone();
        timeZone.setTimeZone2(TimeZone.getDefault());
        s.startTag(null, "ApplicationData");
        element(s, "TimeZone", Base64.encodeToString(timeZone.toBytes(), Base64.NO_WRAP));
        element(s, "AllDayEvent", item.allDayEvent ? "1" : "0");
        // An account timeZoneOffset of 12 or more selects the AirSyncBase Body with Type 1 and a
        // Data child; below that, Body is a plain Calendar element.
        if (account.timeZoneOffset >= 12) {
            s.startTag("AirSyncBase", "Body").startTag(null, "Type").text("1").endTag(null, "Type");
            s.startTag(null, "Data").text(item.body).endTag(null, "Data").endTag(null, "Body");
        } else {
            element(s, "Body", item.body);
        }
        // BusyStatus, Sensitivity and MeetingStatus are fixed values for every event sent,
        // whatever the item holds.
        element(s, "BusyStatus", "2");
        // DtStamp is the send time, formatted by CalendarUris.format, not the stored dtStamp.
        element(s, "DtStamp", CalendarUris.format(System.currentTimeMillis()));
        element(s, "EndTime", item.endTime);
        element(s, "Location", item.location);
        element(s, "Sensitivity", "0");
        element(s, "Subject", item.subject);
        element(s, "StartTime", item.startTime);
        element(s, "MeetingStatus", "0");
        s.endTag(null, "ApplicationData");
    }

    /** A Calendar element with the text; nothing for no text. */
    private static void element(WbxmlSerializer s, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            // Only the start tag names the Calendar page; the end tag passes a null namespace.
            s.startTag("Calendar", name).text(value).endTag(null, name);
        }
    }

    /** An event added here got its server id. */
    @Override
    protected void applyServerResponse(String command, String clientId, String serverId, String status) {
        // Responses to Change or Delete, and any status other than "1", are only logged; a failed
        // add keeps no server id.
        if (!"Add".equals(command) || !"1".equals(status)) {
            EasLog.warn(TAG, account.accountId, command + " " + clientId + "/" + serverId + ": status " + status);
            return;
        }
        // Each sentAdds entry whose id equals clientId takes the server id and is queued for
        // commitRound.
        for (FolderInfo item : sentAdds) {
            if (item.id.equals(clientId)) {
                item.serverId = serverId;
                addResponses.add(item);
            }
        }
    }

    /**
     * Writes the round's server changes to the calendar provider and the server ids of the events
     * added here, then keeps the new key and clears the marks of what was sent.
     */
    @Override
    protected void commitRound(String newSyncKey) {
        try {
            applyServerChanges(null, serverItems, serverDeletes);
            calendarStore.flushPendingChanges();
            calendarStore.commitChanges(addResponses, null, null);
        } finally {
            serverItems.clear();
            serverDeletes.clear();
            addResponses.clear();
        }
        // Copies are passed, so the clears that follow leave the store's lists intact.
        updateSyncKeyAndTracker(newSyncKey, collectionId, null, null, new ArrayList<FolderInfo>(sentChanges), new ArrayList<FolderInfo>(sentDeletes));
        sentChanges.clear();
        sentDeletes.clear();
        // saveSyncState writes the new key to the prefs file again and to the provider rows.
        saveSyncState();
    }

    public static boolean isCalendarAvailable(Context ctx) {
        return true;
    }

    public void onPackageAdded() {
        // TODO Implement something here.
        EasLog.warn(TAG, "handleIntentPackageAdded: Implement something here.");
    }

    public void onPackageRemoved() {
        // TODO Implement something here.
        EasLog.warn(TAG, "handleIntentPackageRemoved: Implement something here.");
    }
}
