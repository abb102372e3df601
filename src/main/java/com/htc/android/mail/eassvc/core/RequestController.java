/*
 * Runs every request of the Exchange service and reports how each one ended. enqueueRequest either
 * runs a request at once in the caller's thread or puts it on a priority queue that one
 * RequestQueueThread drains. Either way process runs it, retries it once after provisioning when
 * the server asks for that, and finish records the result and opens the completion. Per-account
 * counts in pending and the running-operation maps tie cancels and idle checks to the work in
 * flight. The GAL search, out-of-office and mail search commands share the single searchState
 * slot, so a cancel command can abort whichever HTTP post it holds.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.core.parser.SetOofParser;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.eassvc.pim.EASOofMessage;
import com.htc.android.mail.eassvc.pim.EASOofRequest;
import com.htc.android.mail.eassvc.pim.EASOofResult;
import com.htc.android.mail.eassvc.provision.ProvisionRecord;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.lib1.HtcEasPim.eas.EASGalElement;
import com.htc.lib1.HtcEasPim.eas.EASGalSearchResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * The request engine of the Exchange service. Syncs and background work queue on one worker
 * thread, ordered by priority and then time; a command request without a completion (the
 * binder's calls that read the response right away) runs in the caller's thread. Every request
 * ends with its result set and its completion opened.
 * <p>
 * Commands: 3 provision and folder sync of a new account, 10 mail sync, 12 folder sync,
 * 15 GAL search, 16 resolve recipients, 20 send mail, 30 fetch attachment, 32 cancel it,
 * 33 prepare attachment, 40 fetch mail body, 41 cancel it, 50 meeting response, 51 empty folder,
 * 52 move items, 53 get out-of-office, 54 set out-of-office, 55 mail search, 56 cancel it,
 * 59 cancel out-of-office, 60 cancel GAL search. A request with command 0 syncs the source of its
 * type. A server answer of 449 (or a Status asking for provisioning) provisions the account and
 * runs the request once more.
 */
public class RequestController {
    static final boolean DEBUG = EasLog.DEBUG;
    private static final String TAG = "EASRequestController";

    /** What a request gave: its result code (0 success, 1 failure), a count and a payload. */
    public static class ResultHolder {
        public int resultCode;
        /**
         * On failure process puts the SyncException's error code here; provisionAccount puts its
         * policy outcome code here.
         */
        public int count;
        /**
         * Holds the SyncException when the request failed, the ProvisionRecord for command 3, and
         * otherwise nothing.
         */
        public Object payload;

        public ResultHolder() {
        }

        /**
         * count stays 0 and payload stays null; process and run build their results this way.
         */
        ResultHolder(int resultCode) {
            this.resultCode = resultCode;
        }
    }

    /** The HTTP request in flight for one operation, so that it can be aborted. */
    public static class RequestState {
        /**
         * Set by post and setOof while a command runs; a cancel on another thread aborts it
         * through this field.
         */
        public HttpPost httpPost;
    }

    /** Events of the sync rounds of an account. */
    public interface SyncListener {
        void notifyRequestQueued(EasRequest request, ExchangeSyncSources src);

        void notifySyncStarted(ExchangeSyncSources src);

        /** Called when a request of the account ended (whatever its outcome). */
        void onRequestFailed(ExchangeSyncSources src, SyncOperation operation);
    }

    /** The mail body fetches in flight, by server uid, so that a cancel can abort one. */
    public class MailItemHandler {
        /**
         * Guarded by itself. A second fetch of the same uid replaces the entry, and whichever
         * fetch finishes first removes it.
         */
        final HashMap<String, RequestState> running = new HashMap<String, RequestState>();

        void started(String uid, RequestState state) {
            synchronized (running) {
                running.put(uid, state);
            }
        }

        void finished(String uid) {
            synchronized (running) {
                running.remove(uid);
            }
        }

        /**
         * The entry is removed under the lock, and the abort is handed to a new thread so the
         * caller never waits on the network. If the fetch has not set its post yet, the entry is
         * dropped and nothing is aborted.
         */
        void cancel(String uid) {
            RequestState state;
            synchronized (running) {
                state = running.remove(uid);
            }
            if (state != null && state.httpPost != null) {
                new Thread(new CancelFetchMailItemTask(this, uid, state.httpPost)).start();
            }
        }

        /**
         * Starts one abort thread per entry that holds a post, then empties the map, so a later
         * cancel of any of these uids finds nothing.
         */
        void cancelAll() {
            synchronized (running) {
                for (RequestState state : running.values()) {
                    if (state.httpPost != null) {
                        new Thread(new AbortHttpRequestTask(this, state)).start();
                    }
                }
                running.clear();
            }
        }
    }

    /** The attachment downloads in flight, by part id, so that a cancel can abort one. */
    public class AttachmentDownloader {
        final HashMap<Long, RequestState> running = new HashMap<Long, RequestState>();

        void started(long partId, RequestState state) {
            synchronized (running) {
                running.put(partId, state);
            }
        }

        void finished(long partId) {
            synchronized (running) {
                running.remove(partId);
            }
        }

        boolean isRunning(long partId) {
            synchronized (running) {
                return running.containsKey(partId);
            }
        }

        /**
         * Works like the mail body cancel: remove under the lock, then abort on a new thread only
         * if a post has been set.
         */
        void cancel(long partId) {
            RequestState state;
            synchronized (running) {
                state = running.remove(partId);
            }
            if (state != null && state.httpPost != null) {
                new Thread(new CancelFetchAttachTask(this, partId, state.httpPost)).start();
            }
        }
    }

    /** The worker: takes queued requests in order and runs them one at a time. */
    public class RequestQueueThread extends Thread {
        /**
         * volatile so that the loop sees the flag set by release, which is called from another
         * thread.
         */
        volatile boolean stopped;
        /**
         * Read without locking by snapshot, isEmpty, getRequestBySyncType and cancelSync to see
         * the request being run.
         */
        volatile EasRequest current;

        RequestQueueThread() {
            super("EasRequestQueue");
        }

        @Override
        public void run() {
            while (!stopped) {
                EasRequest request;
                try {
                    // Blocks until a request is queued. release interrupts this wait so that the
                    // loop can check stopped again.
                    request = queue.take();
                } catch (InterruptedException e) {
                    continue;
                }
                current = request;
                try {
                    // current is cleared in finally, so that a request that throws out of process
                    // is not still reported as running.
                    process(request);
                } finally {
                    current = null;
                }
            }
        }
    }

    public final Context context;
    /** The accounts of the service (the lock of their provision state). */
    public final ExchangeAccountList queueLock;
    /**
     * Guarded by itself. triggerEventCallback copies it, so callbacks can be added or removed
     * while an event is being sent.
     */
    public final ArrayList<EASEventCallback> eventCallbacks = new ArrayList<EASEventCallback>();
    /** Color of the service's notifications. */
    public final int errorCode;
    final SyncManager syncManager;
    final MailItemHandler mailItems = new MailItemHandler();
    final AttachmentDownloader attachments = new AttachmentDownloader();
    final RequestQueueThread worker = new RequestQueueThread();
    /**
     * The queue is unbounded, so add never blocks the thread that enqueues.
     */
    final PriorityBlockingQueue<EasRequest> queue = new PriorityBlockingQueue<EasRequest>(11, new RequestComparator(worker));
    private final SyncListener listener = new RequestListener(this);
    /** Requests queued or running, per account. */
    private final HashMap<Long, Integer> pending = new HashMap<Long, Integer>();
    /**
     * Ids of accounts marked busy through setAccountBusy; checkPauseResume pauses the other
     * accounts while any id is here.
     */
    private final HashSet<Long> busy = new HashSet<Long>();
    /** Requests running in callers' threads. */
    private final ArrayList<EasRequest> direct = new ArrayList<EasRequest>();
    private SyncLockManager.ConnectionMonitor wakeLock;
    private SyncLockManager.ControlledThread wifiLock;
    /**
     * One slot shared by GAL search, out-of-office get and set, and mail search. Commands 56, 59
     * and 60 all abort whatever post it holds.
     */
    private volatile RequestState searchState;

    /**
     * The worker starts here, so requests queued right after construction are taken at once.
     */
    public RequestController(Context context, SyncManager syncManager, ExchangeAccountList accounts, int notificationColor) {
        this.context = context;
        this.syncManager = syncManager;
        this.queueLock = accounts;
        this.errorCode = notificationColor;
        worker.start();
    }

    // ---------------------------------------------------------------- queue

    public void enqueueRequest(EasRequest request) {
        // nanoTime is monotonic, so the times of queued requests can be compared even if the wall
        // clock changes.
        request.requestTime = System.nanoTime();
        // A request that names only an account id is tied to that account's sources here; an
        // unknown id leaves it without a source.
        if (request.syncSources == null && request.accountId >= 0 && queueLock != null) {
            request.syncSources = queueLock.getAccountById(request.accountId);
        }
        ExchangeSyncSources src = request.syncSources;
        if (src != null) {
            // The id is rewritten from the source, so pending is always keyed by the source's own
            // account id.
            request.accountId = src.account.accountId;
            listener.notifyRequestQueued(request, src);
            changePending(request.accountId, 1);
        }
        // Command 0 always goes to the queue. A command without a completion runs synchronously,
        // so its result and response are set when this call returns. A command with a completion
        // is queued, and the caller waits on the completion.
        if (request.command != 0 && request.completion == null) {
            synchronized (direct) {
                direct.add(request);
            }
            try {
                process(request);
            } finally {
                // The request is removed in finally, so a command that throws still disappears
                // from snapshot.
                synchronized (direct) {
                    direct.remove(request);
                }
            }
        } else {
            queue.add(request);
        }
    }

    /** Queues a sync of the account's mail (which also sends its pending changes). */
    public void submit(ExchangeSyncSources src) {
        // command stays 0, so the request is queued and syncSource hands it to mailSync with no
        // folder ids.
        EasRequest request = new EasRequest();
        request.syncSources = src;
        request.type = 3;
        request.priority = 10;
        enqueueRequest(request);
    }

    /**
     * For example, two enqueues bring the count to 2, and two finishes bring it to 1 and then
     * remove the entry. A count never stays stored at zero or below.
     */
    private void changePending(long accountId, int delta) {
        synchronized (pending) {
            Integer n = pending.get(accountId);
            int value = (n == null ? 0 : n) + delta;
            if (value <= 0) {
                pending.remove(accountId);
            } else {
                pending.put(accountId, value);
            }
        }
    }

    /** True when the account has no request queued or running. */
    public boolean hasPendingRequests(ExchangeSyncSources src) {
        return isAccountIdle(src.account.accountId);
    }

    public boolean isEmpty() {
        synchronized (pending) {
            // Taken under the pending lock. A request without an account running in a caller's
            // thread is not counted here.
            return pending.isEmpty() && queue.isEmpty() && worker.current == null;
        }
    }

    public boolean isAccountIdle(long accountId) {
        synchronized (pending) {
            return !pending.containsKey(accountId);
        }
    }

    /** Whether a mail request of the account is queued or running. */
    public boolean hasMailRequest(long accountId) {
        return hasRequestOfType(accountId, 3);
    }

    public boolean hasRequestOfType(long accountId, int type) {
        // Looks at queued, running and caller-thread requests together, through one copy.
        for (EasRequest r : snapshot()) {
            if (r.accountId == accountId && r.type == type) {
                return true;
            }
        }
        return false;
    }

    /** The running request of the type, else the first queued one, else null. */
    public EasRequest getRequestBySyncType(int type) {
        // The running request is preferred. Otherwise the first match in snapshot order wins.
        EasRequest current = worker.current;
        if (current != null && current.type == type) {
            return current;
        }
        for (EasRequest r : snapshot()) {
            if (r.type == type) {
                return r;
            }
        }
        return null;
    }

    private ArrayList<EasRequest> snapshot() {
        // Copying a PriorityBlockingQueue gives its elements in heap order, not in the order take
        // would return them.
        ArrayList<EasRequest> all = new ArrayList<EasRequest>(queue);
        EasRequest current = worker.current;
        if (current != null) {
            all.add(current);
        }
        synchronized (direct) {
            all.addAll(direct);
        }
        return all;
    }

    /** Drops the queued requests of the account and stops its running sync. */
    public void cancelSync(ExchangeSyncSources src) {
        // Works on a copy. remove returns true only while the request is still queued, so a
        // request the worker has just taken is not finished twice.
        for (EasRequest r : new ArrayList<EasRequest>(queue)) {
            if (r.syncSources == src && queue.remove(r)) {
                finish(r, new ResultHolder(1));
            }
        }
        EasRequest current = worker.current;
        if (current != null && current.syncSources == src) {
            // process reads this flag only before it runs a request. A run already under way goes
            // on unless its own code checks the flag.
            current.cancelled = true;
        }
        src.notifySyncSources(true);
    }

    /** Drops the queued syncs of one source type of the account and stops that source. */
    public void cancelSyncSource(ExchangeSyncSources src, int type) {
        for (EasRequest r : new ArrayList<EasRequest>(queue)) {
            // Only plain syncs (command 0) of that type are dropped; queued commands of the
            // account stay.
            if (r.syncSources == src && r.type == type && r.command == 0 && queue.remove(r)) {
                finish(r, new ResultHolder(1));
            }
        }
        SyncOperation op = src.getSyncSource(type);
        if (op != null) {
            // Stops the source itself, which covers a run already in progress.
            op.cancel();
        }
    }

    /**
     * Like cancelSyncSource for the types whose bits are set in modes (bit type-1); the source
     * keeps retryType as the retry count of its next run.
     */
    public void cancelSyncSourceByMode(ExchangeSyncSources src, int modes, int retryType) {
        // Bit type-1 selects the type. For example, modes 5 (binary 101) cancels types 1 and 3.
        for (int type = 1; type <= 4; type++) {
            if ((modes & (1 << (type - 1))) != 0) {
                cancelSyncSource(src, type);
                SyncOperation op = src.getSyncSource(type);
                // Set after the cancel, so the value is kept for the source's next run.
                if (op instanceof SyncSource) {
                    ((SyncSource) op).retryCount = retryType;
                }
            }
        }
    }

    /** Blocks until no request of the account is queued or running. */
    public void waitForSyncComplete(ExchangeSyncSources src) {
        // Polls every 100 ms. An interrupt ends the wait early, even while requests are still
        // pending.
        while (!hasPendingRequests(src)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setAccountBusy(ExchangeSyncSources src, boolean isBusy) {
        synchronized (busy) {
            if (isBusy) {
                busy.add(src.account.accountId);
            } else {
                busy.remove(src.account.accountId);
            }
        }
    }

    /**
     * Pauses the other accounts' sources while one account syncs, and resumes them when none
     * syncs any more.
     */
    public void checkPauseResume(ExchangeSyncSources src) {
        // Without an account list there is nothing to pause or resume.
        if (queueLock == null) {
            return;
        }
        boolean anyBusy;
        // busy is read under its lock but the accounts are walked outside it, so an account marked
        // busy meanwhile may still be paused in this pass.
        synchronized (busy) {
            anyBusy = !busy.isEmpty();
        }
        if (anyBusy) {
            for (ExchangeSyncSources other : queueLock.getAccounts()) {
                boolean otherBusy;
                synchronized (busy) {
                    otherBusy = busy.contains(other.account.accountId);
                }
                // Only accounts not yet paused are paused, so setPaused(true) is not repeated for
                // an account.
                if (!otherBusy && !other.paused) {
                    other.setPaused(true);
                    other.paused = true;
                }
            }
        } else {
            // With no busy account left, every paused account is resumed and its flag cleared.
            for (ExchangeSyncSources other : queueLock.getAccounts()) {
                if (other.paused) {
                    other.setPaused(false);
                    other.paused = false;
                }
            }
        }
    }

    /**
     * Both locks are taken at most once. Repeated calls do nothing while they are held, and a
     * single releaseLocks drops them however many acquires came before.
     */
    public synchronized void acquireLocks(ExchangeSyncSources src, String reason) {
        if (DEBUG) {
            EasLog.debug(TAG, src, "acquireLocks: " + reason);
        }
        if (wakeLock == null) {
            wakeLock = SyncLockManager.acquireWakeLock(context, "EasRequestController_10");
        }
        if (wifiLock == null) {
            wifiLock = SyncLockManager.acquireWifiLock(context, "EasRequestController_10");
        }
    }

    public synchronized void releaseLocks(String reason) {
        if (DEBUG) {
            EasLog.debug(TAG, "releaseLocks: " + reason);
        }
        // Each handle is set to null after release, so a second releaseLocks does nothing and the
        // next acquireLocks takes the lock again.
        if (wakeLock != null) {
            SyncLockManager.releaseWakeLock(wakeLock);
            wakeLock = null;
        }
        if (wifiLock != null) {
            SyncLockManager.releaseWifiLock(wifiLock);
            wifiLock = null;
        }
    }

    /** Stops the worker, fails the queued requests and drops the callbacks. */
    public void release() {
        // The flag is set before the interrupt, so the worker leaves its loop instead of taking
        // another request.
        worker.stopped = true;
        worker.interrupt();
        EasRequest r;
        // Each queued request is failed through finish, so threads waiting on its completion are
        // woken and pending counts drop.
        while ((r = queue.poll()) != null) {
            finish(r, new ResultHolder(1));
        }
        mailItems.cancelAll();
        // The callbacks are removed on a new thread; release does not wait for that.
        new Thread(new RemoveAllEventCallbacksTask(this)).start();
        releaseLocks("release");
    }

    // ---------------------------------------------------------------- callbacks

    public void addEventCallback(EASEventCallback callback) {
        // A null callback is ignored, and a callback already registered is not added twice.
        if (callback == null) {
            return;
        }
        synchronized (eventCallbacks) {
            if (!eventCallbacks.contains(callback)) {
                eventCallbacks.add(callback);
            }
        }
    }

    public void removeEventCallback(EASEventCallback callback) {
        synchronized (eventCallbacks) {
            eventCallbacks.remove(callback);
        }
    }

    /** Sends the event to every callback; a callback whose process died is dropped. */
    public void triggerEventCallback(Bundle event) {
        ArrayList<EASEventCallback> copy;
        synchronized (eventCallbacks) {
            // The copy lets callbacks run without holding the list lock, and lets
            // removeEventCallback run inside the loop.
            copy = new ArrayList<EASEventCallback>(eventCallbacks);
        }
        for (EASEventCallback callback : copy) {
            try {
                callback.onEvent(event);
            } catch (RemoteException e) {
                // A RemoteException drops the callback. Any other exception is only logged, and
                // the callback stays.
                removeEventCallback(callback);
            } catch (Exception e) {
                EasLog.error(TAG, "triggerEventCallback", e);
            }
        }
    }

    // ---------------------------------------------------------------- processing

    private void finish(EasRequest request, ResultHolder result) {
        // The result is stored before the completion opens, so a waiter that wakes always reads
        // it.
        request.result = result;
        ConditionVariable completion = request.completion;
        ExchangeSyncSources src = request.syncSources;
        if (src != null) {
            changePending(request.accountId, -1);
            // A plain sync reports its own source type; a command, or a type with no source,
            // reports the mail source (type 3).
            SyncOperation op = request.command == 0 ? src.getSyncSource(request.type) : null;
            listener.onRequestFailed(src, op != null ? op : src.getSyncSource(3));
        }
        if (completion != null) {
            completion.open();
        }
    }

    void process(EasRequest request) {
        // Starts as failure, so a cancelled request finishes with result code 1 and count 0.
        ResultHolder result = new ResultHolder(1);
        ExchangeSyncSources src = request.syncSources;
        try {
            // The return still passes through finally, so a cancelled request is finished like any
            // other.
            if (request.cancelled) {
                return;
            }
            if (src != null) {
                listener.notifySyncStarted(src);
            }
            try {
                result = run(request);
            } catch (SyncException e) {
                // Requests without an account, and errors other than a provisioning demand, go on
                // to the general failure handling.
                if (src == null || !needsProvision(e)) {
                    throw e;
                }
                EasLog.info(TAG, src, "server asks for provisioning: " + e);
                try {
                    // Provisions the account first, so that the request can be run once more with
                    // the new policy.
                    syncManager.provision(src);
                } catch (SyncException refused) {
                    // the refusal is the outcome of the request's sync, which the end of the round reports,
                    // and its policy goes into the document the policy screen asks the user about
                    EASLastSyncInfo info = src.getSyncSource(request.command == 0 ? request.type : 3).getLastSyncInfo();
                    // status and result are both set to 1, with the refusal's error code and the
                    // current time.
                    info.status = info.result = 1;
                    info.errorCode = refused.getErrorCode();
                    info.lastSyncTime = System.currentTimeMillis();
                    // All provision documents are merged into one before the refusal is thrown on.
                    queueLock.setProvisionDoc(ProvisionUtil.mergeProvisionDocs(queueLock.getProvisionDocs()));
                    throw refused;
                }
                // Runs the request only once more. If it fails again, even with 449, the error
                // goes to the general failure handling below.
                result = run(request);
            }
        } catch (Exception e) {
            // Any exception becomes a SyncException. Aborted requests, such as cancelled posts,
            // are not logged as errors.
            SyncException se = SyncManager.toSyncException(e);
            if (!SyncManager.isAborted(e)) {
                EasLog.error(TAG, src, "request " + request + " failed: " + se);
            }
            result = new ResultHolder(1);
            result.count = se.getErrorCode();
            result.payload = se;
        } finally {
            finish(request, result);
        }
    }

    static boolean needsProvision(SyncException e) {
        // 449 is the HTTP answer that asks for provisioning; 1011 is the other error code this
        // code treats the same way.
        return e.getErrorCode() == 449 || e.getErrorCode() == 1011;
    }

    private ResultHolder run(EasRequest request) throws Exception {
        ExchangeSyncSources src = request.syncSources;
        // An empty bundle gives the defaults of each getter, such as null, 0 or the default passed
        // in.
        Bundle params = request.params != null ? request.params : new Bundle();
        if (request.command == 0) {
            return syncSource(request);
        }
        // These cancels need no account and never fail. They abort whatever searchState holds,
        // even an operation of another kind or account.
        if (request.command == 60 || request.command == 56 || request.command == 59) {
            RequestState state = searchState;
            if (state != null && state.httpPost != null) {
                state.httpPost.abort();
            }
            return new ResultHolder(0);
        }
        if (src == null) {
            // Error 800 is used for requests this code cannot run, here and for an unknown
            // command.
            throw new SyncException(800, "No account for " + request);
        }
        CalendarSyncSource2 mail = src.calendarSource;
        switch (request.command) {
            case 3:
                return provisionAccount(src);
            case 10:
                return mailSync(request, params);
            case 12: {
                // The flag is inverted. Without parameter.update_sync_info, syncFolders gets
                // false.
                int r = mail.syncFolders(!params.getBoolean("parameter.update_sync_info", true));
                request.response = Integer.valueOf(r);
                // syncFolders returns 0 on success; its raw value is kept as the response.
                return new ResultHolder(r == 0 ? 0 : 1);
            }
            case 15: {
                RequestState state = new RequestState();
                // The slot is cleared only if it still holds this state, so a later operation that
                // took it over keeps it.
                searchState = state;
                try {
                    request.response = searchGal(src, params.getString("parameter.gal.query_string"));
                } finally {
                    if (searchState == state) {
                        searchState = null;
                    }
                }
                return new ResultHolder(0);
            }
            case 16: {
                ResolveRecipientsRequest rr = new ResolveRecipientsRequest(context, src);
                request.response = rr.search(params.getStringArray("accounts"), params.getLong("from"), params.getLong("to"));
                return new ResultHolder(0);
            }
            case 20: {
                // Here 1 means success, unlike the 0 that the fetch commands use.
                int r = mail.sendMail(params.getLong("parameter.mail.draft_id"), params.getBoolean("parameter.mail.save_in_sent", true));
                request.response = Integer.valueOf(r);
                return new ResultHolder(r == 1 ? 0 : 1);
            }
            case 30: {
                long partId = params.getLong("parameter.attach.part_id");
                RequestState state = new RequestState();
                // Registered before the fetch starts, so command 32 can find it. finished runs in
                // finally, so the entry is gone even when the fetch throws.
                attachments.started(partId, state);
                try {
                    int r = mail.fetchAttachment(params.getLong("parameter.mail.message_id"), partId,
                            params.getString("parameter.attach.file_ref"), params.getString("parameter.attach.file_name"), state);
                    request.response = Integer.valueOf(r);
                    return new ResultHolder(r == 0 ? 0 : 1);
                } finally {
                    attachments.finished(partId);
                }
            }
            case 32:
                // Aborts only when the download has set its post; an unknown part id does nothing.
                // The result is 0 either way.
                attachments.cancel(params.getLong("parameter.attach.part_id"));
                return new ResultHolder(0);
            case 33:
                request.response = Boolean.valueOf(mail.hasAttachmentFile(params.getString("parameter.attach.file_ref")));
                return new ResultHolder(0);
            case 40: {
                String uid = params.getString("parameter.mailbody.uid");
                RequestState state = new RequestState();
                // Registered by uid, so command 41 with the same uid can abort this fetch.
                mailItems.started(uid, state);
                try {
                    int r = mail.fetchMailBody(params.getString("parameter.collection_id"), uid,
                            params.getInt("parameter.mailbody.type"), params.getLong("parameter.mailbody.truncation_size"),
                            params.getInt("parameter.mailbody.all_or_none"), state);
                    request.response = Integer.valueOf(r);
                    return new ResultHolder(r == 0 ? 0 : 1);
                } finally {
                    mailItems.finished(uid);
                }
            }
            case 41:
                mailItems.cancel(params.getString("parameter.mailbody.uid"));
                return new ResultHolder(0);
            case 50: {
                boolean ok = mail.respondMeeting(params.getString("parameter.collection_id"),
                        params.getString("parameter.meeting.request_id"), params.getInt("parameter.meeting.response"));
                request.response = Boolean.valueOf(ok);
                return new ResultHolder(ok ? 0 : 1);
            }
            case 51: {
                boolean ok = mail.emptyFolder(params.getString("parameter.collection_id"), params.getBoolean("parameter.delete_subfolders"));
                request.response = Boolean.valueOf(ok);
                return new ResultHolder(ok ? 0 : 1);
            }
            case 52: {
                // The bundle needs the class loader of the Parcelable before getParcelable can
                // rebuild it.
                params.setClassLoader(EASMoveItems.class.getClassLoader());
                EASMoveItems items = params.getParcelable("parameter.mail.movemail.item");
                boolean ok = mail.moveItems(items);
                request.response = Boolean.valueOf(ok);
                return new ResultHolder(ok ? 0 : 1);
            }
            case 53: {
                RequestState state = new RequestState();
                searchState = state;
                try {
                    // The Settings post is stored in searchState, so command 59 can abort it.
                    request.response = getOof(src, params.getString("parameter.mail.oof.body_type"));
                } finally {
                    if (searchState == state) {
                        searchState = null;
                    }
                }
                return new ResultHolder(0);
            }
            case 54: {
                params.setClassLoader(EASOofRequest.class.getClassLoader());
                RequestState state = new RequestState();
                searchState = state;
                int status;
                try {
                    status = setOof(src, (EASOofRequest) params.getParcelable("parameter.mail.oof.request"));
                } finally {
                    if (searchState == state) {
                        searchState = null;
                    }
                }
                request.response = Integer.valueOf(status);
                // The server's Oof status 1 is the only value counted as success.
                return new ResultHolder(status == 1 ? 0 : 1);
            }
            case 55: {
                params.setClassLoader(EASMailSearchElement.class.getClassLoader());
                EASMailSearchElement element = params.getParcelable("parameter.search.mail.element");
                RequestState state = new RequestState();
                searchState = state;
                try {
                    // mail.searchMail gets its own state, while searchState lets command 56 reach
                    // the same state.
                    request.response = mail.searchMail(element, state);
                } finally {
                    searchState = null;
                }
                return new ResultHolder(0);
            }
            default:
                throw new SyncException(800, "Unknown command " + request.command);
        }
    }

    /** Provision and folder sync of an account being added; count tells the policy outcome. */
    private ResultHolder provisionAccount(ExchangeSyncSources src) throws Exception {
        // resultCode stays 1 on every path, and count carries the outcome. For example, 0 means
        // provisioned with no restricted setting and 1023 means provisioned with one.
        ResultHolder result = new ResultHolder(1);
        try {
            ProvisionRecord record = syncManager.provision(src);
            result.payload = record;
            result.count = com.htc.android.mail.eassvc.provision.ProvisionUtil.hasRestrictedSetting(record.provisionDoc) ? 1023 : 0;
            // The folder sync follows a successful provision; its return value is not checked.
            // Exceptions other than SyncException leave this method, and process turns them into a
            // failure.
            src.calendarSource.syncFolders(false);
        } catch (SyncException e) {
            EasLog.error(TAG, src, "provisionAccount: " + e);
            if (e.getErrorCode() == 1024) {
                // Uses the account's stored settings if present, otherwise a new record for the
                // account. The exception's document replaces the record's document when it carries
                // one.
                ProvisionRecord record = src.provisionSettings != null ? src.provisionSettings : new ProvisionRecord(context, src.account.accountId);
                if (e.getPayload() instanceof com.htc.android.mail.eassvc.provision.EASProvisionDoc) {
                    record.provisionDoc = (com.htc.android.mail.eassvc.provision.EASProvisionDoc) e.getPayload();
                }
                result.payload = record;
                result.count = 1024;
            } else if (e.getErrorCode() == 401 || e.getErrorCode() == 790) {
                result.count = e.getErrorCode();
            } else if (needsProvision(e)) {
                // A further provisioning demand is reported as 1022, with the stored settings as
                // payload.
                result.count = 1022;
                result.payload = src.provisionSettings;
            } else {
                result.count = e.getErrorCode();
            }
        }
        return result;
    }

    private ResultHolder mailSync(EasRequest request, Bundle params) throws Exception {
        CalendarSyncSource2 mail = request.syncSources.calendarSource;
        // The list wins when both parameters are given. With neither, syncMail gets null.
        String[] ids = params.getStringArray("parameter.collection_id_list");
        String id = params.getString("parameter.collection_id");
        if (ids == null && id != null) {
            ids = new String[] {id};
        }
        boolean ok = mail.syncMail(ids, request);
        return new ResultHolder(ok ? 0 : 1);
    }

    /** A sync of one source type: the source runs the Sync exchange with the server. */
    private ResultHolder syncSource(EasRequest request) throws Exception {
        ExchangeSyncSources src = request.syncSources;
        if (src == null) {
            return new ResultHolder(1);
        }
        // A mail sync goes through mailSync with the request's parameters, the same way command 10
        // does.
        if (request.type == 3) {
            return mailSync(request, request.params != null ? request.params : new Bundle());
        }
        SyncOperation op = src.getSyncSource(request.type);
        // A type with no source, or with an operation that is not a SyncSource, fails without
        // contacting the server.
        if (!(op instanceof SyncSource)) {
            return new ResultHolder(1);
        }
        SyncSource source = (SyncSource) op;
        // The request link is cleared before the run, so sync does not use a request left from an
        // earlier run.
        source.setRequest(null);
        boolean ok = source.sync(src);
        return new ResultHolder(ok ? 0 : 1);
    }

    // ---------------------------------------------------------------- Search / Settings

    private EASGalSearchResult searchGal(ExchangeSyncSources src, String query) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses code page 15 of the serializer for the Search command.
        WbxmlSerializer s = SyncManager.serializer(out, 15);
        s.startTag(null, "Search").startTag(null, "Store");
        s.startTag(null, "Name").text("GAL").endTag(null, "Name");
        s.startTag(null, "Query").text(query == null ? "" : query).endTag(null, "Query");
        // The range 0-49 asks the server for at most the first 50 matches.
        s.startTag(null, "Options").startTag(null, "Range").text("0-49").endTag(null, "Range").endTag(null, "Options");
        s.endDocument();
        // post stores its HttpPost in searchState, so command 60 can abort this search.
        WbxmlParser p = post(src, "Search", out.toByteArray());
        EASGalSearchResult result = new EASGalSearchResult();
        ArrayList<EASGalElement> elements = new ArrayList<EASGalElement>();
        EASGalElement element = null;
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            int event = p.getEventType();
            String name = p.getName();
            // The end of a Result is checked before START_TAG filtering, so each finished element
            // is added once.
            if (event == XmlPullParser.END_TAG && "Result".equals(name) && element != null) {
                elements.add(element);
                element = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("Result".equals(name)) {
                element = new EASGalElement();
            } else if ("Status".equals(name)) {
                // A Status value that is not a number throws NumberFormatException, and the
                // request fails.
                result.setStatus(Integer.parseInt(p.nextText()));
            } else if ("Range".equals(name)) {
                // For example, "0-49" gives start 0 and end 49, and a single number "7" gives 7
                // for both.
                String[] range = p.nextText().split("-");
                result.setRangeStart(Integer.parseInt(range[0]));
                result.setRangeEnd(Integer.parseInt(range[range.length - 1]));
            } else if ("Total".equals(name)) {
                result.setTotal(Integer.parseInt(p.nextText()));
            } else if (element != null && !"Properties".equals(name)) {
                // the properties of a result are inside its Properties element
                element.set(name, p.nextText());
            }
        }
        result.setElements(elements);
        return result;
    }

    private EASOofResult getOof(ExchangeSyncSources src, String bodyType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses code page 18 for the Settings command.
        WbxmlSerializer s = SyncManager.serializer(out, 18);
        s.startTag(null, "Settings").startTag(null, "Oof").startTag(null, "Get");
        s.startTag(null, "BodyType").text(bodyType == null ? "Text" : bodyType).endTag(null, "BodyType");
        // The tags are not closed one by one; endDocument completes the body.
        s.endDocument();
        WbxmlParser p = post(src, "Settings", out.toByteArray());
        EASOofResult result = new com.htc.android.mail.eassvc.core.parser.serverdata.GetOOFSvrData();
        EASOofMessage message = null;
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            String name = p.getName();
            // A message is added to the result when its OofMessage closes.
            if (p.getEventType() == XmlPullParser.END_TAG && "OofMessage".equals(name) && message != null) {
                result.messages.add(message);
                message = null;
            }
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("Status".equals(name)) {
                result.status = Integer.parseInt(p.nextText());
                if (result.status != 1) {
                    // Any status other than 1 is turned into an exception here, so the caller
                    // never receives a failed result.
                    StatusConverter.throwForStatus(EasCommand.CMD_Setting_Get_OOF, String.valueOf(result.status));
                }
            } else if ("OofState".equals(name)) {
                result.oofState = Integer.parseInt(p.nextText());
            } else if ("StartTime".equals(name)) {
                result.startTime = p.nextText();
            } else if ("EndTime".equals(name)) {
                result.endTime = p.nextText();
            } else if ("OofMessage".equals(name)) {
                message = new EASOofMessage();
            } else if (message != null && "AppliesToInternal".equals(name)) {
                // The AppliesTo elements carry no text; only the tag name sets the type: 1
                // internal, 2 known external, 3 unknown external.
                message.messageType = 1;
            } else if (message != null && "AppliesToExternalKnown".equals(name)) {
                message.messageType = 2;
            } else if (message != null && "AppliesToExternalUnknown".equals(name)) {
                message.messageType = 3;
            } else if (message != null && "Enabled".equals(name)) {
                message.enabled = Integer.parseInt(p.nextText());
            } else if (message != null && "ReplyMessage".equals(name)) {
                message.body = p.nextText();
            } else if (message != null && "BodyType".equals(name)) {
                message.bodyType = p.nextText();
            }
        }
        // The parsed server data is handed to the converter, and its result is what command 53
        // returns.
        com.htc.android.mail.eassvc.core.parser.a.GetOOFConverter<EASOofResult> converter =
                new com.htc.android.mail.eassvc.core.parser.a.GetOOFConverter<EASOofResult>(
                        (com.htc.android.mail.eassvc.core.parser.serverdata.GetOOFSvrData) result);
        converter.convert();
        return converter.getResult();
    }

    /** Sends the settings and gives the server's Oof status (1 accepted). */
    private int setOof(ExchangeSyncSources src, EASOofRequest oof) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = SyncManager.serializer(out, 18);
        s.startTag(null, "Settings").startTag(null, "Oof").startTag(null, "Set");
        s.startTag(null, "OofState").text(String.valueOf(oof.oofState)).endTag(null, "OofState");
        // Start and end times are sent only for state 2; any other state sends none.
        if (oof.oofState == 2) {
            s.startTag(null, "StartTime").text(oof.startTime).endTag(null, "StartTime");
            s.startTag(null, "EndTime").text(oof.endTime).endTag(null, "EndTime");
        }
        for (EASOofMessage m : oof.messages) {
            s.startTag(null, "OofMessage");
            // Type 1 maps to internal and 2 to known external; any other value is sent as unknown
            // external.
            String appliesTo = m.messageType == 1 ? "AppliesToInternal" : m.messageType == 2 ? "AppliesToExternalKnown" : "AppliesToExternalUnknown";
            s.startTag(null, appliesTo).endTag(null, appliesTo);
            s.startTag(null, "Enabled").text(String.valueOf(m.enabled)).endTag(null, "Enabled");
            // A message without a body sends only its audience and Enabled. The body type defaults
            // to "Text".
            if (m.body != null) {
                s.startTag(null, "ReplyMessage").text(m.body).endTag(null, "ReplyMessage");
                s.startTag(null, "BodyType").text(m.bodyType == null ? "Text" : m.bodyType).endTag(null, "BodyType");
            }
            s.endTag(null, "OofMessage");
        }
        s.endDocument();
        // The post is built here instead of through post, because SetOofParser needs the raw
        // answer bytes.
        HttpPost post = SyncManager.createPost(src.account, "Settings", src.policyKey, out.toByteArray());
        RequestState state = searchState;
        // Stored before execution, so command 59 can abort the request while it waits for the
        // server.
        if (state != null) {
            state.httpPost = post;
        }
        HttpResponse response = SyncManager.execute(context, src.account, src.getHttpClient(), post);
        SyncManager.checkResponse(context, src.account, response);
        // The parser reads the Oof status from the answer, and command 54 uses it as its response.
        return new SetOofParser<Integer>(src, new java.io.ByteArrayInputStream(SyncManager.readBody(response))).parse();
    }

    /** POSTs a command of the account and gives a parser over the answer. */
    WbxmlParser post(ExchangeSyncSources src, String command, byte[] body) throws Exception {
        // The account's policy key goes into every post, so after provisioning the retried request
        // carries the new key.
        HttpPost post = SyncManager.createPost(src.account, command, src.policyKey, body);
        RequestState state = searchState;
        // Runs only when a command has put its state in searchState; the other callers of post are
        // not reachable by the cancel commands.
        if (state != null) {
            state.httpPost = post;
        }
        HttpResponse response = SyncManager.execute(context, src.account, src.getHttpClient(), post);
        SyncManager.checkResponse(context, src.account, response);
        // The whole body is read into memory before parsing.
        return SyncManager.parse(SyncManager.readBody(response));
    }
}
