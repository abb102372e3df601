package com.htc.android.mail.eassvc;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import com.htc.android.mail.eassvc.account.ExchangeAccount;
import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.core.SyncManager;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasNotifications;
import com.htc.android.mail.eassvc.util.EasSvcHelper;

import java.io.File;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EASAppSvc extends Service {
    static final boolean DEBUG = EasLog.DEBUG;

    // Request codes that need the required permission.
    private static final int[] actionCodes = {36, 5, 1, 50, 4, 37, 37, 3, 2, 38, 21, 20, 30};

    static Context appContext;

    private SyncThread mainHandler = null;

    // Static so that all EASAppSvc objects share the same lock.
    private static Object lock = new Object();

    SyncManager.AutoDiscoverTask accountListener = null;
    SyncManager.TestServerTask accountState = null;
    public static boolean screenOffEnabled = true;
    public static boolean autoSyncEnabled = true;
    private static ScreenOffReceiver screenOffReceiver;

    class SyncFlags {
        boolean contactsEnabled;
        boolean calendarEnabled;
        boolean foreground;
        boolean inProgress;
    }

    public class DelayMsgQueue {}

    static ExchangeAccountList accountList = null;

    private class ScreenOffReceiver extends BroadcastReceiver {
        private SyncThread handler;

        public ScreenOffReceiver(SyncThread thread) {
            handler = thread;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // A broadcast can still arrive after the service has been destroyed. It is ignored
            // then, so no alarm or queue is touched.
            if (isDestroyed()) {
                EasLog.error("EASAppSvc", "ScreenOffReceiver: service destroyed, skip.");
                return;
            }

            if (EasLog.DEBUG) {
                EasLog.debug("EASAppSvc", "ScreenOffReceiver: intent=" + intent);
            }

            String action = intent.getAction();

            // Only SCREEN_OFF is acted on, and only while screenOffEnabled is set. Any other
            // action is ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (screenOffEnabled) {
                    // The once-a-minute foreground push alarm is cancelled first, and then a
                    // single request 37 is queued. The queue skips it if one is already waiting.
                    stopForegroundPushChecker();
                    if (handler != null) {
                        handler.addRequestByWhat(37);
                    }
                }
            }
        }
    }

    class SyncThread extends Thread {
        boolean stopped = false;
        Message pendingMessage = null;
        MainHandler handler = new MainHandler();
        private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        private DelayMsgQueue accountSyncer = new DelayMsgQueue(handler, 20);
        private DelayMsgQueue mailSyncer = new DelayMsgQueue(handler, 21);
        String tag = getClass().getSimpleName();

        private class MainHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // The Handler recycles msg once handleMessage returns, so a copy is queued instead
                // of the original.
                Message msgCopy = Message.obtain(msg);
                addRequestIfAbsent(msgCopy);
                // A delayed 20 or 21 that has now fired is removed from its DelayMsgQueue by the
                // start id held in arg1.
                switch (msg.what) {
                    case 20:
                        accountSyncer.removeByStartId(msg.arg1);
                        break;
                    case 21:
                        mailSyncer.removeByStartId(msg.arg1);
                        break;
                }
            }
        }

        public SyncThread() {
            setName(tag);
        }

        /**
         * The order matters: the flag is set first, then pending work is dropped, and the stop
         * message (35) goes in last so it is not cleared together with the rest of the queue.
         */
        public void stopRunning() {
            EasLog.debug("EASAppSvc", tag +": MainHandlerThread.stopRunning");
            stopped = true;
            removeAllRequests();
            interrupt();
            sendStopMessage();
        }

        public void addRequest(Message msg) {
            addRequestIfAbsent(msg);
        }

        public void sendStopMessage() {
            Message msg = Message.obtain();
            msg.what = 35;
            addRequestIfAbsent(msg);
        }

        public void addRequestByWhat(int what) {
            Message msg = Message.obtain();
            msg.what = what;
            addRequestIfAbsent(msg);
        }

        /**
         * Adds msg only when no queued message matches it under messagesEqual, so a burst of
         * identical requests collapses into one entry. The scan and the add share the queue lock,
         * so two threads cannot both miss a match and both add it.
         */
        public void addRequestIfAbsent(Message msg) {
            boolean existInQueue = false;
            synchronized(queue){
                for (Message m : queue) {
                    if (messagesEqual(m, msg)) {
                        existInQueue = true;
                        break;
                    }
                }
                if (!existInQueue) {
                    queue.add(msg);
                } else {
                    if (DEBUG) {
                        EasLog.debug("EASAppSvc", tag +".addRequest: request already exist, skip.");
                    }
                }
            }
        }

        public void addDelayedRequest(Message msg, long delay) {
            handler.sendMessageDelayed(msg, delay);
        }

        public void cancelRequest(int what) {
            removeRequestsByWhat(what);
        }

        public void removeRequestsByWhat(int what) {
            // clear this command in the main handler
            handler.removeMessages(what);

            // clear them in the queue
            synchronized(queue){
                // Works over a snapshot array so that removing entries never changes the
                // collection being walked.
                Message[] msgs = queue.toArray(new Message[0]);
                for (int i = msgs.length-1; i >= 0; --i) {
                    if (msgs[i].what == what) {
                        queue.remove(msgs[i]);
                    }
                }
            }
        }

        public void removeAllRequests() {
            if (DEBUG) {
                EasLog.debug("EASAppSvc", tag +".removeAllRequest");
            }

            // Only delayed messages 20 and 21 are cleared from the handler. Delayed messages with
            // any other what value stay scheduled and can still reach the queue after this call.
            handler.removeMessages(20);
            handler.removeMessages(21);
            synchronized(queue){
                queue.clear();
            }
        }

        private boolean isWhatInArray(int[] set, int what) {
            return EasSvcHelper.contains(set, what);
        }

        private boolean isActionAllowed(String[] allowed, int what, String action) {
            // A request is matched by its intent action only when what is 30. For every other code
            // only the actionCodes list counts.
            if (what == 30) {
                return EasSvcHelper.contains(allowed, action);
            }
            return false;
        }

        private boolean checkPermission(Message msg) {
            boolean isAllowed = true;
            // This stays empty when msg.obj is not an Intent, so only actionCodes can then trigger
            // the permission check.
            String intentAction = "";

            Object obj = msg.obj;
            Intent intent = null;
            if (obj instanceof Intent) {
                intent = (Intent)obj;
            }

            // An Intent with no action leaves intentAction null for the action lookup.
            if (intent != null)
                intentAction = intent.getAction();

            // A request that matches neither list is allowed without any permission check.
            if (isWhatInArray(actionCodes, msg.what)
                || isActionAllowed(intentActions, msg.what, intentAction)) {

                if (!EasSvcHelper.hasPermission(appContext, EasSvcHelper.requiredPermission)) {
                    isAllowed = false;
                    EasLog.error("EASAppSvc", "Permission not granted, skip request: what:" + msg.what + ", action:" + intentAction);
                }
            }

            return isAllowed;
        }
    }

    public enum ConfirmState {
        NOT_CONFIRMED,
        CONFIRMED,
        OOBE_NOT_SHOW_CONFIRM
    }
    public void cancelErrorNotification(long accountId){
        // A negative id is rejected before the lookup. An id with no matching account just does
        // nothing.
        if (accountId < 0) {
            EasLog.error("EASAppSvc", "cancelErrorNotification: accountId is invalid");
            return;
        }

        if (DEBUG) {
            EasLog.debug("EASAppSvc", accountId, "cancelErrorNotification");
        }

        ExchangeAccount account = accountList.getAccountById(accountId);
        if (account != null) {
            EasNotifications.cancelSyncNotifications(appContext, account, accountList);
        }
    }

    public void resetDevicePolicy() {
        if (DEBUG)
            EasLog.debug("EASAppSvc", "resetDevicePolicy");
        try {
            ProvisionUtil.resetDevicePolicy(appContext, accountList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Provisioned means at least one account in accountList is a policy-required source.
     */
    public boolean isProvisioned() {
        return ProvisionUtil.hasPolicyRequiredSource(accountList);
    }

    /**
     * The marker file records that a boot happened. syncAfterBoot deletes it and syncs only when
     * it exists, so each boot starts at most one round of post-boot syncs.
     */
    private void createBootFile() {
        try {
            File cachePath = appContext.getDir("config", Context.MODE_PRIVATE);
            // create a boot file.
            File bootFile = new File(cachePath, "isBooted");
            bootFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAfterBoot() {
        try {
            File cachePath = appContext.getDir("config", Context.MODE_PRIVATE);
            // delete a boot file.
            File bootFile = new File(cachePath, "isBooted");
            if (bootFile.exists()) {
                // The file is deleted before syncing starts, so an exception part-way through the
                // accounts does not cause the post-boot sync to run again.
                bootFile.delete();

                if (DEBUG) {
                    EasLog.debug("EASAppSvc", "deleted boot file.");
                    EasLog.debug("EASAppSvc", "Syncing... (after boot)");
                }

                for (ExchangeAccount account : accountList.getActiveAccounts()) {
                    doScheduledSync2(account, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call builds the same intent with request code 0. FLAG_UPDATE_CURRENT then hands back
     * the same PendingIntent, which is what lets stopForegroundPushChecker cancel the alarm set by
     * startForegroundPushChecker.
     */
    PendingIntent createForegroundPushIntent() {
        Intent intent;

        intent = new Intent(appContext, EASAppSvc.class);
        intent.setAction("com.htc.android.mail.eas.foreground_push_checker");

        return PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void startForegroundPushChecker() {
        if (DEBUG)
            EasLog.debug("EASAppSvc", "startForegroundPushChecker");

        AlarmManager alarmMgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent operation = createForegroundPushIntent();

        // repeat every minute
        alarmMgr.setRepeating(AlarmManager.RTC, (new Date()).getTime(),
            60000L, operation);
    }

    void stopForegroundPushChecker() {
        if (DEBUG)
            EasLog.debug("EASAppSvc", "stopForegroundPushChecker");

        AlarmManager alarmMgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = createForegroundPushIntent();
        alarmMgr.cancel(operation);
    }

    private void sendResponseMeetingMail(Context context, Intent intent) {
        if (context == null) {
            EasLog.warning("EASAppSvc", ">sendResponseMeetingMail: context is null");
            return;
        }

        if (intent == null) {
            EasLog.warning("EASAppSvc", ">sendResponseMeetingMail: intent is null");
            return;
        }

        // The meeting response runs on its own thread instead of the caller's.
        new Thread(new MeetingResponseRunnable(this, intent, context)).start();
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
