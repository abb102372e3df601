/*
 * Runs one account's push polls. ping builds the WBXML Ping body, posts it and blocks. During the
 * call an ActionReceiver is registered for this account's heartbeat and abort actions, and the
 * heartbeat alarm is armed. Aborts record abortReason through setMiniStatus and hand the reason to
 * an AbortConnectionTask on a new thread; ping's catch block turns that reason into a result code.
 * readAnswer converts the reply into a status and may change heartbeatInterval, which the next
 * ping and its alarm then use.
 */
package com.htc.android.mail.easdp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.AndroidHttpClient;
import android.os.SystemClock;

import com.htc.android.mail.eassvc.account.HttpClientFactory;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.core.SyncSource;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.SyncLockManager;
import com.htc.android.mail.util.SharedPreferencesUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The ActiveSync Ping long poll of one account: the server holds the request for the heartbeat
 * interval and answers 1 (nothing changed), 2 (the folders listed changed), 5 (heartbeat out of
 * range; it gives the one to use), 7 (folder sync needed) or another status. A heartbeat alarm
 * (heartbeat plus one minute) aborts a poll the network lost. Besides the server's statuses,
 * ping gives 11 (ping again now), 12 (network error, retry later), 13 (folder sync first) and 14
 * (stopped).
 */
public class PushPinger {
    /** Why a poll was aborted. */
    public enum AbortReason {
        ForceStopByHeartbeatTimeout, ForceStopByUser, ForceStopByAccountUpdate
    }

    /**
     * The heartbeat in seconds when the account has none stored; any value the server returns is
     * bounded by 60 and the current maximum.
     */
    static final int DEFAULT_HEARTBEAT = 480;
    static final int MIN_HEARTBEAT = 60;
    static final int MAX_HEARTBEAT = 3540;

    final String logId;
    final Object lock = new Object();
    volatile HttpPost connection;
    final String heartbeatAction;
    final String abortAction;
    boolean killOnFailure;

    private final Context context;
    private volatile ExchangeAccount account;
    private int heartbeatInterval;
    private int maxHeartbeatInterval = MAX_HEARTBEAT;
    private volatile boolean running;
    /**
     * Only stop sets this and nothing here clears it, so every later ping returns 14 at once.
     */
    private volatile boolean stopped;
    /**
     * Cleared when each ping starts and set by setMiniStatus; the catch block reads it to tell a
     * deliberate abort from a network error.
     */
    private volatile AbortReason abortReason;
    private PendingIntent heartbeatIntent;
    private ActionReceiver receiver;

    public PushPinger(ExchangeAccount account, Context context) {
        this.account = account;
        this.context = context.getApplicationContext();
        this.logId = "DP" + account.accountId;
        // The account id in the action names keeps one account's alarm and abort broadcasts apart
        // from another's.
        this.heartbeatAction = "com.htc.android.mail.easdp.HEARTBEAT." + account.accountId;
        this.abortAction = "com.htc.android.mail.easdp.ABORT." + account.accountId;
        // A stored interval of 0 or less falls back to 480 seconds.
        this.heartbeatInterval = account.syncInterval > 0 ? account.syncInterval : DEFAULT_HEARTBEAT;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public int getMaxHeartbeatInterval() {
        return maxHeartbeatInterval;
    }

    /**
     * Lowering the limit also lowers the current heartbeat, while raising it leaves the heartbeat
     * as it is until the server sends a new one.
     */
    public void setMaxHeartbeatInterval(int seconds) {
        maxHeartbeatInterval = seconds;
        if (heartbeatInterval > seconds) {
            heartbeatInterval = seconds;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The new account is used from the next ping on; the poll in flight is aborted with
     * ForceStopByAccountUpdate, which ping's catch block maps to 11 (ping again now).
     */
    public void updateAccount(ExchangeAccount updated) {
        account = updated;
        abortConnection(AbortReason.ForceStopByAccountUpdate);
    }

    /**
     * stopped is set before the abort so that ping's catch block returns 14 whatever reason the
     * abort records, and so that later pings stop at once.
     */
    public void stop() {
        stopped = true;
        abortConnection(AbortReason.ForceStopByUser);
    }

    void setMiniStatus(AbortReason reason, String where) {
        abortReason = reason;
        EasLog.debug("DirectPushReceiver", logId, where + ": " + reason);
    }

    /** Aborts the poll in flight (on another thread, since abort may block). */
    public void abortConnection(AbortReason reason) {
        new Thread(new AbortConnectionTask(this, reason), "DpAbort").start();
    }

    void clearConnection() {
        connection = null;
    }

    void clearHeartbeat() {
        if (heartbeatIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(heartbeatIntent);
            }
            heartbeatIntent = null;
        }
    }

    private void startHeartbeat() {
        clearHeartbeat();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // The request code is the account id, which gives each account its own PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses that intent across pings.
        heartbeatIntent = PendingIntent.getBroadcast(context, (int) account.accountId,
                new Intent(heartbeatAction).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Wakes the device a minute after the heartbeat (480 s gives 540 s), later than a working
        // server would answer.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (heartbeatInterval + 60) * 1000L, heartbeatIntent);
    }

    static byte[] buildPing(int heartbeat, Common.DirectpushItem[] items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = SyncManager.serializer(out, 13);
        s.startTag(null, "Ping");
        s.startTag(null, "HeartbeatInterval").text(String.valueOf(heartbeat)).endTag(null, "HeartbeatInterval");
        s.startTag(null, "Folders");
        for (Common.DirectpushItem item : items) {
            // Disabled, missing or unnamed folders are left out of the request.
            if (item == null || !item.enabled || item.name == null) {
                continue;
            }
            s.startTag(null, "Folder");
            s.startTag(null, "Id").text(item.name).endTag(null, "Id");
            s.startTag(null, "Class").text(SyncSource.getCollectionClass(item.priority)).endTag(null, "Class");
            s.endTag(null, "Folder");
        }
        s.endDocument();
        return out.toByteArray();
    }

    /**
     * One Ping with the folders; the ids of the changed folders go to changed. The wake lock is
     * let go while the server holds the poll and taken again for the answer.
     */
    public int ping(Common.DirectpushItem[] items, ArrayList<String> changed, SyncLockManager.ConnectionMonitor wakeLock) {
        // Both checks run before any network setup.
        if (stopped) {
            return 14;
        }
        if (items == null) {
            return 13;
        }
        running = true;
        // Clears the reason left by the previous poll so that an old abort isn't taken for this
        // one.
        abortReason = null;
        AndroidHttpClient client = HttpClientFactory.createHttpClient(context, account);
        // The socket timeout equals the alarm delay, heartbeat plus 60 seconds, so either one ends
        // a poll the server never answers.
        HttpConnectionParams.setSoTimeout(client.getParams(), (heartbeatInterval + 60) * 1000);
        receiver = new ActionReceiver(this);
        IntentFilter filter = new IntentFilter(heartbeatAction);
        filter.addAction(abortAction);
        // The receiver is registered per call and unregistered in finally, so broadcasts reach
        // this pinger only while a poll is open.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        try {
            String policyKey = SharedPreferencesUtil.getPolicyKey(context, account.accountId);
            HttpPost post = SyncManager.createPost(account, "Ping", policyKey, buildPing(heartbeatInterval, items));
            synchronized (lock) {
                connection = post;
            }
            // The alarm is armed just before the wake lock is released, so it can still wake the
            // device while the server holds the poll.
            startHeartbeat();
            SyncLockManager.releaseWakeLock(wakeLock);
            HttpResponse response = SyncManager.execute(context, account, client, post);
            int code = response.getStatusLine().getStatusCode();
            byte[] body = SyncManager.readBody(response);
            if (code == 449) {
                // the server wants the device provisioned: a folder sync runs the provisioning
                return 13;
            }
            if (code != 200) {
                EasLog.error("DirectPushReceiver", logId, "ping: HTTP " + code);
                // Codes that Common.isRetryableCode accepts become 12; any other code is returned
                // as it is.
                return Common.isRetryableCode(code) ? 12 : code;
            }
            return readAnswer(body, changed);
        } catch (Exception e) {
            // After an abort, the recorded reason decides the result. A user stop gives 14, and a
            // heartbeat timeout or account update gives 11. Only when no such reason is set is the
            // exception treated as a failure and mapped to an error code.
            if (stopped || abortReason == AbortReason.ForceStopByUser) {
                return 14;
            }
            if (abortReason == AbortReason.ForceStopByHeartbeatTimeout || abortReason == AbortReason.ForceStopByAccountUpdate) {
                return 11;
            }
            int code = Common.errorCodeFor(e);
            EasLog.error("DirectPushReceiver", logId, "ping failed: " + code + " " + e);
            return Common.isRetryableCode(code) ? 12 : code;
        } finally {
            // Runs on every return: the alarm, receiver, connection and client are released so the
            // next ping starts fresh, and running goes back to false.
            clearHeartbeat();
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                // already gone
            }
            receiver = null;
            synchronized (lock) {
                connection = null;
            }
            client.close();
            running = false;
        }
    }

    /** Reads the Ping answer; takes a new heartbeat or folder limit the server gives. */
    int readAnswer(byte[] body, ArrayList<String> changed) throws Exception {
        // An empty body counts as 1 (nothing changed).
        if (body.length == 0) {
            return 1;
        }
        WbxmlParser p = SyncManager.parse(body);
        // The result when the answer holds no Status element.
        int status = 8;
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if ("Status".equals(name)) {
                status = Integer.parseInt(p.nextText());
            } else if ("Folder".equals(name)) {
                // Folder ids are appended, so anything the caller already put in changed stays
                // there.
                changed.add(p.nextText());
            } else if ("HeartbeatInterval".equals(name)) {
                int hb = Integer.parseInt(p.nextText());
                // Bounded to between 60 and the current maximum: with the default maximum, 4000
                // gives 3540 and 30 gives 60. The value is also set on account.syncInterval, which
                // a new PushPinger starts from.
                heartbeatInterval = Math.max(MIN_HEARTBEAT, Math.min(hb, maxHeartbeatInterval));
                account.syncInterval = heartbeatInterval;
            } else if ("MaxFolders".equals(name)) {
                EasLog.warn("DirectPushReceiver", logId, "too many folders, max " + p.nextText());
            }
        }
        return status;
    }
}
