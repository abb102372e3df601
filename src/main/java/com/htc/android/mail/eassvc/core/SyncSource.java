package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One kind of data of an Exchange account (1 contacts, 2 calendar, 3 mail, 4 tasks) and its sync
 * state: sync key, collection id, enabled flag, last sync outcome and the request in flight. The
 * state is kept in the source's prefs file (prefsFile) and, where the subclass has one, in its
 * provider.
 * <p>
 * sync() runs the ActiveSync Sync of the collection: a first Sync with key "0" gets a key, then
 * each round sends the local changes the subclass writes (writeLocalChanges), applies the server's
 * Add/Change/Delete (applyServerItem) and answers (applyServerResponse), and keeps the new key,
 * until the server has nothing more. A status 3 (bad sync key) starts over from "0".
 * <p>
 * The SyncOperation names are the interface's: getRetryCount gives the type, isCancelled whether
 * the source is enabled, hasError/setFailed the paused state, getSyncKey the authority (getSyncKey2
 * is the key), getErrorCode the outcome of the last sync (1 failed) and getStatus its error code.
 */
public abstract class SyncSource implements SyncOperation {
    private static final String TAG = "SyncSource";

    protected final Context context;
    protected final ExchangeAccount account;
    protected final int type;
    protected final String authority;
    protected final EASAppSvc.DelayMsgQueue delayQueue;

    /**
     * "0" is the key of a collection that has not synced yet.
     */
    public String syncKey = "0";
    public String collectionId = "";
    protected boolean enabled = true;
    protected boolean paused;
    protected File prefsFile;
    public EASLastSyncInfo lastSyncInfo;
    public int retryCount;
    protected int stage;
    protected boolean changed;
    protected boolean dirty;
    protected int maxItems = 100;
    protected int priority;
    protected int option;
    public HttpPost request;
    /** Set once prepare ran for the current sync. */
    Object prepared;
    protected Uri calendarUri;
    protected Uri currentUri;
    protected String syncKeyColumn;
    protected String collectionIdColumn;
    protected String statusColumn;
    protected String lastSyncTimeColumn;
    protected String errorCodeColumn;
    protected String flagColumn;
    protected String accountNameColumn;
    protected String selection;

    private final ArrayList<SyncListener> listeners = new ArrayList<SyncListener>();
    private volatile boolean running;
    private volatile boolean cancelled;
    private boolean initialized;
    private AndroidHttpClient ownClient;

    public SyncSource(Context ctx, ExchangeAccount account, int type, String authority, EASAppSvc.DelayMsgQueue queue) {
        this.context = ctx;
        this.account = account;
        this.type = type;
        this.authority = authority;
        this.delayQueue = queue;
        this.lastSyncInfo = new EASLastSyncInfo(type);
        initColumnNames();
    }

    // ---------------------------------------------------------------- identity

    public int getType() {
        return type;
    }

    @Override
    public int getRetryCount() {
        return type;
    }

    @Override
    public void setRetryCount(int count) {
        retryCount = count;
    }

    public String getAuthority() {
        return authority;
    }

    @Override
    public ExchangeAccount getAccount() {
        return account;
    }

    public String getSourceName() {
        switch (type) {
            case 1:
                return "Contacts";
            case 2:
                return "Calendar";
            case 3:
                return "Email";
            case 4:
                return "Tasks";
            default:
                return "Source" + type;
        }
    }

    public String getTypeName() {
        return getSourceName();
    }

    /** Whether a content provider of the authority is installed. */
    public static boolean isProviderInstalled(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, 0);
        return info != null;
    }

    // ---------------------------------------------------------------- state

    public boolean isEnabled() {
        return enabled;
    }

    /** Whether the source can sync on this device: its provider is there and sync is allowed. */
    @Override
    public boolean isEnabled(Context ctx) {
        return isSupported(ctx) && isSyncAllowed(ctx);
    }

    public void setEnabled(boolean value) {
        // Listeners and the saved state are updated only on a real change.
        boolean old = enabled;
        enabled = value;
        if (old != value) {
            onEnabledChanged(value);
            saveSyncState();
        }
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }

    @Override
    public boolean isCancelled() {
        return enabled;
    }

    /**
     * Setup's choice of the source: only a change goes to setEnabled, so a source left as it was
     * keeps the collection that TaskSyncSource.setEnabled would clear.
     */
    @Override
    public void setSyncing(boolean sync) {
        if (sync != enabled) {
            setEnabled(sync);
        }
    }

    /** Whether the source's data can be synced on this device (provider present and allowed). */
    public boolean canSync(Context ctx) {
        return isEnabled(ctx);
    }

    @Override
    public boolean isSupported(Context ctx) {
        return isProviderAvailable(ctx);
    }

    public boolean isSyncSupported(Context ctx) {
        return isSupported(ctx);
    }

    public boolean isProviderAvailable(Context ctx) {
        // A source without an authority counts as available.
        return authority == null || isProviderInstalled(ctx, authority);
    }

    public boolean isSyncAllowed(Context ctx) {
        return true;
    }

    @Override
    public boolean hasError() {
        return paused;
    }

    @Override
    public void setFailed(boolean fail) {
        paused = fail;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(collectionId);
    }

    @Override
    public boolean isComplete() {
        // The source counts as complete only when it is not running, the last sync succeeded and a
        // key beyond "0" is held.
        return !running && lastSyncInfo.status == 0 && !"0".equals(syncKey);
    }

    /** 1 when the last sync failed. */
    public int getErrorCode() {
        return lastSyncInfo.status;
    }

    /** The error code of the last sync. */
    @Override
    public int getStatus() {
        return lastSyncInfo.errorCode;
    }

    public int getResultCode() {
        return lastSyncInfo.result;
    }

    @Override
    public EASLastSyncInfo getLastSyncInfo() {
        return lastSyncInfo;
    }

    @Override
    public String getSyncKey() {
        return authority;
    }

    @Override
    public void setSyncKey(String key) {
        syncKey = key;
    }

    public void setSyncKey2(String key) {
        setSyncKey(key);
    }

    public String getSyncKey2() {
        return syncKey;
    }

    @Override
    public String getCollectionId() {
        return collectionId;
    }

    @Override
    public void setCollectionId(String id) {
        // A null id is stored as "", so collectionId is never null after this call.
        collectionId = id == null ? "" : id;
    }

    public void setColId(String id) {
        setCollectionId(id);
    }

    public boolean isCollectionIdEmpty2() {
        return TextUtils.isEmpty(collectionId);
    }

    @Override
    public boolean hasCollection(String id) {
        // An empty id never matches, even when collectionId is empty too.
        return !TextUtils.isEmpty(id) && id.equals(collectionId);
    }

    @Override
    public String getServerId() {
        return collectionId;
    }

    public void setOption(int option) {
        this.option = option;
    }

    @Override
    public void setProgress(int max, int pendingCount) {
        maxItems = max;
    }

    @Override
    public Object getResult() {
        return lastSyncInfo;
    }

    /** A package this source depends on was installed. */
    public void onPackageAdded() {
    }

    /** A package this source depends on was removed. */
    public void onPackageRemoved() {
    }

    // ---------------------------------------------------------------- listeners

    public void addListener(SyncListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void setSyncListener(SyncListener l) {
        synchronized (listeners) {
            // Any earlier listeners are dropped.
            listeners.clear();
            listeners.add(l);
        }
    }

    protected void notifyItemAdded(long id) {
        // Callbacks run on a copy, without the lock, so a listener may add or replace listeners
        // during the call.
        for (SyncListener l : copyListeners()) {
            l.onItemAdded(id);
        }
    }

    private ArrayList<SyncListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<SyncListener>(listeners);
        }
    }

    // ---------------------------------------------------------------- persistence

    public void initialize() {
        loadSyncData();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initState() {
        initialize();
    }

    public boolean isDataLoaded() {
        return initialized;
    }

    public void loadSyncData() {
        loadData();
    }

    public void loadPersistedState() {
        loadData();
        initialized = true;
    }

    public void loadSettings() {
        loadData();
    }

    public void refreshStatus() {
        loadData();
    }

    /** Reads the prefs file: sync key, collection id, enabled, last outcome. */
    protected void loadData() {
        if (prefsFile == null || !prefsFile.exists()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(prefsFile));
            // The field order must match savePrefsFile. If a read fails midway, the fields already
            // read keep their new values and the rest keep the old ones. The result is not stored
            // and is taken from the status.
            syncKey = in.readUTF();
            collectionId = in.readUTF();
            enabled = in.readBoolean();
            lastSyncInfo.status = in.readInt();
            lastSyncInfo.result = lastSyncInfo.status;
            lastSyncInfo.errorCode = in.readInt();
            lastSyncInfo.lastSyncTime = in.readLong();
        } catch (Exception e) {
            EasLog.warn(TAG, account, "loadData " + getSourceName() + ": " + e);
        } finally {
            close(in);
        }
    }

    public void saveState() {
        savePrefsFile();
    }

    public void persistState() {
        saveSyncState();
    }

    /** Writes the prefs file. */
    public void savePrefsFile() {
        if (prefsFile == null) {
            return;
        }
        DataOutputStream out = null;
        try {
            File dir = prefsFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // The file is truncated on open. A write that fails midway leaves a short file, and
            // loadData then stops with a logged exception.
            out = new DataOutputStream(new FileOutputStream(prefsFile));
            // A null key is written as "0" and a null id as "", because writeUTF needs a String.
            out.writeUTF(syncKey == null ? "0" : syncKey);
            out.writeUTF(collectionId == null ? "" : collectionId);
            out.writeBoolean(enabled);
            out.writeInt(lastSyncInfo.status);
            out.writeInt(lastSyncInfo.errorCode);
            out.writeLong(lastSyncInfo.lastSyncTime);
        } catch (Exception e) {
            EasLog.warn(TAG, account, "savePrefsFile " + getSourceName() + ": " + e);
        } finally {
            close(out);
        }
    }

    /** Saves the state; the subclasses also write it to their provider. */
    protected void saveSyncState() {
        savePrefsFile();
        saveData2();
        saveData3();
    }

    protected void saveData2() {
    }

    protected void saveData3() {
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /** The provider columns that hold the state, where the subclass keeps it there. */
    public void initColumnNames() {
    }

    // ---------------------------------------------------------------- hooks

    protected void onPrepare() {
    }

    protected void onEnabledChanged(boolean value) {
    }

    public void onStart() {
    }

    protected void onReset() {
    }

    /** The window size of a Sync round. */
    protected int getSyncType() {
        return getSourceType();
    }

    protected int getSourceType() {
        return 50;
    }

    public Uri addAccountParams(Uri uri) {
        return toSyncAdapterUri(uri);
    }

    public Uri resolveUri(Uri uri) {
        return toSyncAdapterUri(uri);
    }

    public Uri toSyncAdapterUri(Uri uri) {
        return uri;
    }

    /** Deletes the data this source synced to the device; false when that failed. */
    public boolean deleteData() {
        try {
            // If deletePimData throws, the key is not reset. Only the prefs file is written, not
            // the provider state of saveData2 and saveData3. The collection id is kept.
            deletePimData(true);
            onReset();
            syncKey = "0";
            savePrefsFile();
            return true;
        } catch (Exception e) {
            EasLog.error(TAG, account, "deleteData " + getSourceName() + ": " + e);
            return false;
        }
    }

    public void deletePimData(boolean force) {
    }

    /**
     * The Class element of a source type, written for servers below 12.1 and in a Ping.
     */
    public static String getCollectionClass(int type) {
        switch (type) {
            case 1:
                return "Contacts";
            case 2:
                return "Calendar";
            case 4:
                return "Tasks";
            default:
                return "Email";
        }
    }

    /** Set by buildSyncRequest when the request it built carries local changes. */
    protected boolean localChangesSent;

    /**
     * The whole Sync request of a round, for a source whose request has its own builder; null
     * (the default) lets syncRound write it with writeOptions and writeLocalChanges.
     */
    protected byte[] buildSyncRequest(boolean initial) throws Exception {
        return null;
    }

    /** Writes the Commands of local changes; returns false when there is none. */
    protected boolean writeLocalChanges(WbxmlSerializer s) {
        return false;
    }

    /** Writes the Options of the Sync (inside Collection). */
    protected void writeOptions(WbxmlSerializer s) {
    }

    /**
     * One item the server added ("Add"), changed ("Change") or deleted ("Delete"); data holds the
     * ApplicationData elements by name (a repeated or nested element as a list of maps).
     */
    protected void applyServerItem(String command, String serverId, HashMap<String, Object> data) {
    }

    /** The server's answer to a local Add (with the new server id), Change or Delete. */
    protected void applyServerResponse(String command, String clientId, String serverId, String status) {
    }

    /** Called after each round, with the new sync key, to commit what the round brought. */
    protected void commitRound(String newSyncKey) {
        // State is saved after every round, so a later failing round keeps the keys of the rounds
        // before it.
        syncKey = newSyncKey;
        saveSyncState();
    }

    // ---------------------------------------------------------------- sync

    @Override
    public void prepare() {
        // This clears the cancelled flag. A cancel that comes before sync calls prepare is
        // therefore lost.
        cancelled = false;
        prepared = Boolean.TRUE;
        onPrepare();
    }

    @Override
    public void execute() {
    }

    @Override
    public void finish() {
        finishSync(false);
        // The client is closed here, and the next getHttpClient creates a new one.
        closeClient();
    }

    @Override
    public void finishSync(boolean isSyncFave) {
    }

    @Override
    public void release() {
        closeClient();
    }

    @Override
    public void reset() {
        // Only the prefs file gets the reset key here.
        syncKey = "0";
        onReset();
        savePrefsFile();
    }

    @Override
    public void cancel() {
        // The flag is set before the abort, so the rounds loop and the item loop stop even if the
        // abort comes too late. cancel returns without waiting for the abort.
        cancelled = true;
        HttpPost post = request;
        if (post != null) {
            new Thread(new AbortTask(this)).start();
        }
    }

    /** Throws when the sync was cancelled. */
    public void checkStopRequested() {
        if (cancelled) {
            throw new SyncException(600, getSourceName() + " sync cancelled");
        }
    }

    @Override
    public void setRequest(HttpPost post) {
        request = post;
    }

    public void setTimeout(int ms) {
        // This applies only to a client that already exists, so call getHttpClient first.
        AndroidHttpClient client = ownClient;
        if (client != null) {
            HttpConnectionParams.setSoTimeout(client.getParams(), ms);
        }
    }

    @Override
    public synchronized AndroidHttpClient getHttpClient() {
        if (ownClient == null) {
            ownClient = HttpClientFactory.createHttpClient(context, account);
        }
        return ownClient;
    }

    private synchronized void closeClient() {
        if (ownClient != null) {
            ownClient.close();
            ownClient = null;
        }
    }

    @Override
    public HttpPost createRequest() {
        return null;
    }

    /**
     * Runs the Sync of the collection with the server. Returns true when it completed; the
     * outcome is kept in lastSyncInfo.
     */
    public boolean sync(ExchangeSyncSources src) {
        prepare();
        running = true;
        for (SyncListener l : copyListeners()) {
            l.startSync();
        }
        int errorCode = 0;
        try {
            // When there is no collection id yet, a folder sync through the calendar source may
            // fill it. The id is checked again right after.
            if (TextUtils.isEmpty(collectionId) && src.calendarSource != null) {
                src.calendarSource.syncFolders(false);
            }
            if (TextUtils.isEmpty(collectionId)) {
                throw new SyncException(724, getSourceName() + ": no collection on the server");
            }
            boolean more = true;
            int rounds = 0;
            // At most 100 rounds run per sync. Reaching the cap ends the sync without an error,
            // and whatever is left waits for the next sync.
            while (more && rounds++ < 100) {
                checkStopRequested();
                more = syncRound(src);
            }
            // The retry count is reset only when every round succeeded.
            retryCount = 0;
        } catch (Exception e) {
            SyncException se = SyncManager.toSyncException(e);
            errorCode = se.getErrorCode();
            if (errorCode == 714) {
                // the server forgot our key: the next sync starts over
                syncKey = "0";
            }
            // An error that needs provisioning goes to the caller. The finally still records
            // status 1, saves the state and calls endSync.
            if (RequestController.needsProvision(se)) {
                throw se;
            }
            EasLog.error(TAG, account, getSourceName() + " sync failed: " + se);
        } finally {
            running = false;
            request = null;
            lastSyncInfo.lastSyncTime = System.currentTimeMillis();
            // Any non-zero error code gives status 1; errorCode keeps the detail.
            lastSyncInfo.status = errorCode == 0 ? 0 : 1;
            lastSyncInfo.result = lastSyncInfo.status;
            lastSyncInfo.errorCode = errorCode;
            // This also saves the key reset to "0" made for 714, so the reset survives a restart.
            saveSyncState();
            finishSync(false);
            for (SyncListener l : copyListeners()) {
                l.endSync(lastSyncInfo.status);
            }
        }
        return errorCode == 0;
    }

    /** One Sync request and its answer; true when the server has more. */
    private boolean syncRound(ExchangeSyncSources src) throws Exception {
        if (TextUtils.isEmpty(syncKey)) {
            // a collection that never synced (or was reset to no key) starts with key 0
            syncKey = "0";
        }
        boolean initial = "0".equals(syncKey);
        // This is reset before the builder runs, so a builder that does not set it counts as
        // sending no changes.
        localChangesSent = false;
        byte[] request = buildSyncRequest(initial);
        boolean sentChanges = localChangesSent;
        if (request == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlSerializer s = SyncManager.serializer(out, 0);
            s.startTag(null, "Sync").startTag(null, "Collections").startTag(null, "Collection");
            if (account.timeZoneOffset < 12.1) {
                s.startTag(null, "Class").text(getCollectionClass(type)).endTag(null, "Class");
            }
            s.startTag(null, "SyncKey").text(syncKey).endTag(null, "SyncKey");
            s.startTag(null, "CollectionId").text(collectionId).endTag(null, "CollectionId");
            // The initial Sync carries only the key and the collection: no options and no local
            // changes. Pending changes go out from the second round on.
            if (!initial) {
                s.startTag(null, "DeletesAsMoves").text("1").endTag(null, "DeletesAsMoves");
                s.startTag(null, "GetChanges").text("1").endTag(null, "GetChanges");
                // The window is never below 1; the default is 50 from getSourceType.
                s.startTag(null, "WindowSize").text(String.valueOf(Math.max(1, getSyncType()))).endTag(null, "WindowSize");
                s.startTag(null, "Options");
                writeOptions(s);
                s.endTag(null, "Options");
                sentChanges = writeLocalChanges(s);
            }
            s.endDocument();
            request = out.toByteArray();
        }

        HttpPost post = SyncManager.createPost(account, "Sync", src.policyKey, request);
        setRequest(post);
        HttpResponse response = SyncManager.execute(context, account, getHttpClient(), post);
        SyncManager.checkResponse(context, account, response);
        byte[] body = SyncManager.readBody(response);
        setRequest(null);
        if (body.length == 0) {
            // no changes on the server
            return false;
        }
        WbxmlParser p = SyncManager.parse(body);
        // A response without a SyncKey keeps the current key.
        String newKey = syncKey;
        boolean more = false;
        // The loop ends at the end of the document, so the parser keeps reading after a SyncKey.
        // The Commands and Responses sections are read whole by their own readers, so no element
        // inside them reaches this loop.
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            // A Status counts here only at depth 2 (under Sync) or depth 4 (under Collection). Any
            // other value than "1" aborts the round before commitRound, so the stored key stays as
            // it was.
            if ("Status".equals(name) && p.getDepth() <= 4) {
                String status = p.nextText();
                if (!"1".equals(status)) {
                    StatusConverter.throwForStatus(commandFor(type), status);
                }
            } else if ("SyncKey".equals(name)) {
                newKey = p.nextText();
            } else if ("MoreAvailable".equals(name)) {
                more = true;
            } else if ("Commands".equals(name)) {
                readCommands(p);
            } else if ("Responses".equals(name)) {
                readResponses(p);
            }
        }
        commitRound(newKey);
        // The initial round only gets a key and brings no data, so another round must follow. A
        // round that sent local changes is also repeated, to send the rest and read the answers.
        // An empty body never gets here, so the key it would bring is not committed.
        return initial || more || sentChanges;
    }

    static EasCommand commandFor(int type) {
        switch (type) {
            case 1:
                return EasCommand.CMD_Contact_Sync;
            case 2:
                return EasCommand.CMD_Calendar_Sync;
            case 4:
                return EasCommand.CMD_Task_Sync;
            default:
                return EasCommand.CMD_Mail_Sync;
        }
    }

    private void readCommands(WbxmlParser p) throws Exception {
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_DOCUMENT && !(p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String command = p.getName();
            int itemDepth = p.getDepth();
            String serverId = null;
            HashMap<String, Object> data = new HashMap<String, Object>();
            while (p.next() != XmlPullParser.END_DOCUMENT && !(p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == itemDepth)) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("ServerId".equals(p.getName())) {
                    serverId = p.nextText();
                } else if ("ApplicationData".equals(p.getName())) {
                    // Without ApplicationData, as in a Delete, data stays an empty map. A second
                    // ApplicationData would replace the first.
                    data = readElements(p);
                }
            }
            // A cancel here ends the round before commitRound. The items of this round that were
            // already applied stay on the device, but the round's new key is not saved.
            checkStopRequested();
            applyServerItem(command, serverId, data);
        }
    }

    private void readResponses(WbxmlParser p) throws Exception {
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_DOCUMENT && !(p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String command = p.getName();
            int itemDepth = p.getDepth();
            HashMap<String, Object> values = readElements(p);
            // readElements leaves the parser on the item's END_TAG, so the depth matches only when
            // the item was read to its end. A document that ends early leaves the depth at 0, and
            // that response is skipped.
            if (p.getDepth() == itemDepth) {
                applyServerResponse(command, (String) values.get("ClientId"), (String) values.get("ServerId"), (String) values.get("Status"));
            }
        }
    }

    /**
     * Reads the children of the current element (the parser is on its START_TAG) up to its end:
     * a text element as a String, an element with children as a map; repeated names gather in
     * an ArrayList.
     */
    static HashMap<String, Object> readElements(WbxmlParser p) throws Exception {
        HashMap<String, Object> map = readElementsOf(p);
        // Whitespace between the children of ApplicationData would otherwise show up as a "#text"
        // entry among the item's fields.
        map.remove("#text");
        return map;
    }

    /** Reads the current element (on its START_TAG): "#text" for its text, children by name. */
    private static HashMap<String, Object> readElementsOf(WbxmlParser p) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        int depth = p.getDepth();
        StringBuilder text = new StringBuilder();
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth) {
                break;
            }
            if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (p.getEventType() == XmlPullParser.START_TAG) {
                String name = p.getName();
                HashMap<String, Object> nested = readElementsOf(p);
                // An element that has only text is stored as its String. For example,
                // <Subject>Hi</Subject> gives "Hi" and an empty <Flag/> gives "". An element with
                // children, or with children and text, stays a map.
                add(map, name, nested.size() == 1 && nested.containsKey("#text") ? nested.get("#text") : nested);
            }
        }
        // An empty element still gets "#text", so it collapses to "" in its parent. Without it the
        // element would be an empty map.
        if (map.isEmpty() || text.length() > 0) {
            map.put("#text", text.toString());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void add(HashMap<String, Object> map, String name, Object value) {
        // The first value of a name is stored as it is, and the second turns it into a list. For
        // example, one Attendee gives a map, while two Attendees give an ArrayList of two maps.
        // Callers must accept both.
        Object old = map.get(name);
        if (old == null) {
            map.put(name, value);
        } else if (old instanceof ArrayList) {
            ((ArrayList<Object>) old).add(value);
        } else {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(old);
            list.add(value);
            map.put(name, list);
        }
    }
}
