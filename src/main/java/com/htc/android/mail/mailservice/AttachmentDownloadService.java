/*
 * Queues attachment downloads that other components request through start intents, runs them at
 * most two at a time, and reports progress and completion to the mail controller's listener.
 * Static helpers build ACTION_* intents aimed at this service. onStartCommand turns each intent
 * into a Runnable posted to a single HandlerThread, so queue changes that come from intents happen
 * one after another. DownloadSet is a TreeSet ordered by PriorityComparator plus a map of running
 * entries, and it holds the shared state. A separate download thread repeatedly calls processQueue
 * and then sleeps on a ConditionVariable until kick() opens it; start, progress and end reports
 * arrive on DownloadCallback, which updates notifications, frees the running slot and kicks the
 * thread.
 */
package com.htc.android.mail.mailservice;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.AttachmentNotification;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Request;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.android.mail.provider.MailProviderUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started service: onBind returns null, so all work arrives as intents through onStartCommand,
 * and every start command ends with a stop attempt that succeeds only once nothing is queued or
 * running.
 */
public class AttachmentDownloadService extends Service {

    /**
     * Application context taken in onCreate. It is also handed to DownloadSet and used for every
     * Attachment and MailMessage database call.
     */
    private Context mContext;
    /**
     * Handler on the "addActionThread" HandlerThread created in onCreate. Every intent's work is
     * posted here, so those runnables run one at a time in the order they were posted.
     */
    private Handler mHandler = null;

    /**
     * One queued or running download of one attachment, copied from the Attachment row when it is
     * queued. Its identity is the attachment id (partId): equals compares it, mInProgress is keyed
     * by it, and addAttachment keeps at most one entry per id across the queue and the running
     * map.
     */
    public static class DownloadEntry {
        /**
         * Set true by beginDownload and cleared by releaseEntry; dumpEntry prints the progress
         * details only while it is true.
         */
        boolean mInProgress = false;
        /**
         * Last progress value reported by the controller. It starts at 0 and is copied into the
         * third row of getProgressArrays.
         */
        int mProgress = 0;
        int mRetryCount = 0;
        /**
         * The controller request that beginDownload hands over and stopDownload sends back. Its
         * requestId is compared with the end report's identity in removeRequest.
         */
        Request mRequest;
        Attachment mAttachment;
        Context mContext;
        Bundle mExtras;

        /**
         * Copies ids, flags and the request out of the attachment, so ordering depends only on
         * values fixed here. messageId must parse as a long; otherwise Long.parseLong throws
         * NumberFormatException out of addAttachment before anything is added. mPriority is
         * computed once with getDownloadPriority and not recomputed. mQueueTime is the wall-clock
         * time of construction, which the comparator uses to keep first-come order within a
         * priority.
         */
        public DownloadEntry(Context context, Attachment attachment,
                boolean realTime) {
            mContext = context;
            mAttachment = attachment;
            mRequest = attachment.request;
            mExtras = attachment.request.extras;
            mAttachmentId = attachment.partId;
            mAccountId = attachment.accountId;
            mRequestIdentity = attachment.storageType;
            mMessageId = Long.parseLong(attachment.messageId);
            mFlags = attachment.flags;
            mPriority = getDownloadPriority(attachment);
            mQueueTime = System.currentTimeMillis();
            mRealTime = realTime;
        }

        /**
         * The same object is equal to itself. Otherwise two entries are equal when their
         * attachment ids match, whatever their priority, flags or queue time. TreeSet lookups and
         * removals do not use this method; they go through PriorityComparator.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = true;
            if (!super.equals(obj)) {
                if (obj == null) {
                    ret = false;
                } else if (obj instanceof DownloadEntry) {
                    ret = ((DownloadEntry)obj).mAttachmentId == mAttachmentId;
                } else {
                    ret = false;
                }
            }
            return ret;
        }

        /**
         * Attachment partId. It is the key for mInProgress and findEntryByAttachmentId, and the
         * last tie-breaker in PriorityComparator.
         */
        final long mAttachmentId;
        final long mAccountId;
        /**
         * Taken from attachment.storageType, the same value dumpEntry prints under the label
         * filereference.
         */
        String mRequestIdentity;
        final long mMessageId;
        int mFlags;
        /**
         * One of the values from getDownloadPriority. A queued entry always has 8, 4 or 2, because
         * addAttachment only creates an entry when the priority is not -1. Higher values sort
         * later, and processQueue walks the set from its end.
         */
        int mPriority;
        /**
         * Wall-clock times set by beginDownload and by each progress update. dumpEntry prints the
         * seconds elapsed since each.
         */
        long mStartTime;
        long mCallbackTime;
        final long mQueueTime;
        /**
         * True for requests marked isRealTimeDownloadRequest. processQueue starts these even when
         * DeviceUtils reports no network; other entries are turned into a stop report instead.
         */
        boolean mRealTime = false;
    }

    /**
     * Orders entries so that the last element of the set is the next one to download: higher
     * priority first, then earlier queue time, then lower attachment id. processQueue and
     * dumpQueue walk the set with descendingIterator.
     */
    static class PriorityComparator implements Comparator<DownloadEntry> {
        @Override
        public int compare(DownloadEntry object1, DownloadEntry object2) {
            return comparePriority(object1, object2);
        }
        /**
         * Example: A has priority 8 and was queued at 100, B has 8 and 200, C has 2 and 50. A
         * against C gives 1 because 8 > 2, and A against B gives 1 because A's time is earlier.
         * The ascending order is therefore C, B, A, and descendingIterator yields A, B, C. With
         * equal priority and time, id 5 against id 9 gives 1, so 5 comes out first.
         */
        public int comparePriority(DownloadEntry o1, DownloadEntry o2) {
            // The TreeSet treats a result of 0 as a duplicate and drops the new element. Two
            // entries with the same priority and the same millisecond queue time are therefore
            // ordered by attachment id, so only the same attachment compares equal.
            int ret = -1;
            if (o1.mPriority != o2.mPriority) {
                ret = o1.mPriority < o2.mPriority ? -1 : 1;
            } else if (o1.mQueueTime == o2.mQueueTime) {
                ret = o1.mAttachmentId == o2.mAttachmentId ? 0
                        : (o1.mAttachmentId < o2.mAttachmentId ? 1 : -1);
            } else {
                // A later queue time sorts lower, so descending iteration serves the oldest
                // request of a priority first.
                ret = o1.mQueueTime > o2.mQueueTime ? -1 : 1;
            }
            return ret;
        }

    }

    /**
     * The queue itself (the TreeSet contents) plus mInProgress, which holds the entries handed to
     * the controller. processQueue takes an entry out of the tree as it starts it, so an
     * attachment is normally in one place, not both, and counts and id lists add the two together.
     * Most methods are synchronized on the set, so the handler thread, the download thread and
     * callback threads see both parts change together.
     */
    static class DownloadSet extends TreeSet<DownloadEntry> {

        /**
         * Both this and mService stay null until onCreate calls setContext and setService. The
         * queueing, stopping and notification paths all dereference them.
         */
        private Context mContext = null;
        private AttachmentDownloadService mService = null;
        /**
         * Entries currently handed to the controller, keyed by attachment id. An entry stays here
         * after stopDownload until the end report reaches handleDownloadEnd, so it keeps counting
         * toward the limit of two downloads overall and one per account.
         */
        private final ConcurrentHashMap<Long, DownloadEntry> mInProgress = new ConcurrentHashMap<Long, AttachmentDownloadService.DownloadEntry>();
        /**
         * Ids of auto-download entries that requeueAutoSync stopped to make room for user
         * requests. flushRequeued sends them back in a new add intent after the next end report.
         */
        private final ArrayList<Long> mRequeued = new ArrayList<Long>();

        public DownloadSet(Comparator<DownloadEntry> comparator) {
            super(comparator);
        }

        public void setContext(Context context) {
            mContext = context;
        }

        public void setService(AttachmentDownloadService service) {
            mService = service;
        }

        /**
         * Null or empty lists are ignored. Each attachment goes through addAttachment, which may
         * start or kick the download thread once per attachment.
         */
        public synchronized void addAttachments(Context context,
                ArrayList<Attachment> atts, boolean realTime) {
            if ((atts!=null) && (atts.size() > 0)) {
                for(Attachment a : atts){
                    addAttachment(context, a, realTime);
                }
            }
        }

        /**
         * An attachment with no request cannot be handed to the controller in beginDownload, so it
         * is dropped before it reaches the queue.
         */
        private boolean isInvalidAttachment(Attachment attachment) {
            boolean ret = false;
            if (attachment == null || attachment.request == null) {
                ret = true;
                if (MailSettings.debugLog) {
                    if (attachment == null) {
                        Logger.i("AttachmentDownloadService",
                            "isInvalidAttachment: attachment is null, skip.");
                    } else {
                        Logger.i("AttachmentDownloadService",
                            "isInvalidAttachment: attachment("
                                + attachment.partId
                                + ") not null, but download command null, skip.");
                    }
                }
            }
            return ret;
        }

        /**
         * Decides what to do from the attachment's current flags. A priority of -1 removes any
         * queued entry for the attachment; any other priority queues a new entry unless one is
         * already queued or running. It then wakes the download machinery. If the thread is
         * stopped and there is work, it starts a new thread. Otherwise it kicks the running
         * thread, first stopping an auto download of the same account when a new request ranked
         * above 2 was queued.
         */
        public synchronized void addAttachment(Context context,
                Attachment attachment, boolean realTime) {
            if (isInvalidAttachment(attachment)) {
                return;
            }
            // Looks only at queued entries; running ones are checked separately through
            // mInProgress below.
            DownloadEntry entry = findEntryByAttachmentId(attachment.partId);
            long priority = getDownloadPriority(attachment);
            if (MailSettings.debugLog) {
                String priorityString = "PRIORITY_NONE";
                if (priority == 0) {
                    priorityString = "PRIORITY_BACKGROUND";
                } else if (priority == 4) {
                    priorityString = "PRIORITY_SEND_MAIL";
                } else if (priority == 8) {
                    priorityString = "PRIORITY_FOREGROUND";
                } else if (priority == 2) {
                    priorityString = "PRIORITY_AUTO_DOWNLOAD";
                }
                Logger.i(
                    "AttachmentDownloadService",
                    "onChange: " + attachment.partId + ", Priority: "
                        + priorityString + "(" + priority + ")");
            }
            // -1 means none of the flags that getDownloadPriority checks is set any more. This is
            // how an attachment row that no longer wants a download leaves the queue. Running
            // downloads are not touched here.
            if (priority == -1) {
                if (MailSettings.debugLog) {
                    Logger.i(
                        "AttachmentDownloadService",
                        "== Attachment changed: "
                            + attachment.partId);
                }
                if (entry != null) {
                    if (MailSettings.debugLog) {
                        Logger.i(
                            "AttachmentDownloadService",
                            "== Attachment "
                                + attachment.partId
                                + " was in queue, removing");
                    }
                    remove(entry);
                }
            } else {
                // An attachment that is already running is not queued again. Returning here also
                // skips the thread start and the kick.
                if (mInProgress.containsKey(attachment.partId)) {
                    return;
                }
                // A repeated request for an attachment that is already queued keeps the original
                // entry, including its priority and queue time.
                if (entry != null) {
                    if (MailSettings.debugLog) {
                        Logger.i(
                            "AttachmentDownloadService",
                            "== Download Request ("
                                + attachment.partId + ") of message("
                                + attachment.messageId + ") already exist!! Return.");
                    }
                    return;
                } else {
                    if (MailSettings.debugLog) {
                        Logger.i(
                            "AttachmentDownloadService",
                            "== new "
                                  + (realTime ? "Real-Time"
                                      : "Non-Real-Time")
                                  + " Download Request ("
                                  + attachment.partId + ") of message("
                                  + attachment.messageId + ")");
                    }
                    entry = new DownloadEntry(context, attachment, realTime);
                    add(entry);
                    if (MailSettings.debugLog) {
                        Logger.i("AttachmentDownloadService", "== Download queued for attachment "
                                 + attachment.partId + ", class "
                                 + entry.mPriority + ", priority time "
                                 + entry.mQueueTime);
                    }
                }
            }
            if (MailSettings.debugLog) {
                dumpQueue();
            }
            // The stopped check comes first. The very first request, and any request after
            // stopDownloadService ended the thread, must start a new thread rather than kick one
            // that is not running. isEmpty here also counts running entries.
            if(mService.isDownloadThreadStopped() && !isEmpty()) {
                mService.startDownloadThread();
            }
            else{
                // user requests rank above auto download (priority 2)
                if ((priority > 2) && (entry != null)) {
                    if(MailSettings.debugLog) {
                        Logger.i("AttachmentDownloadService", "check if user's request waiting for auto sync.");
                    }
                    requeueAutoSync(entry.mAccountId);
                }
                // Wakes the download thread from waitForKick so processQueue runs now rather than
                // after the five-minute timeout.
                mService.kick();
            }
        }

        /**
         * TreeSet.remove finds the element with PriorityComparator, so it matches on priority,
         * queue time and id, not on equals.
         */
        synchronized void removeEntry(DownloadEntry entry) {
            if (entry != null) {
                remove(entry);
            }
        }

        /**
         * Returns three parallel rows: message ids, attachment ids and progress values. There is
         * one column per foreground (8) or auto-download (2) entry, queued ones first in ascending
         * set order, then running ones. The width, getActiveCount() plus countAutoSyncQueued(),
         * counts exactly the entries the two loops fill. Example: two queued 8s, one queued 2 and
         * one running 2 give width 4; a priority 4 entry is neither counted nor filled.
         */
        public synchronized long[][] getProgressArrays() {
            int asize = getActiveCount() + countAutoSyncQueued();
            long[][] result = new long[3][asize];
            int i = 0;
            for (Object element : this) {
                DownloadEntry e = (DownloadEntry) element;
                // only foreground and auto download entries are reported
                if (e.mPriority == 8 || e.mPriority == 2) {
                    result[0][i] = e.mMessageId;
                    result[1][i] = e.mAttachmentId;
                    result[2][i++] = e.mProgress;
                }
            }
            for (DownloadEntry e: mInProgress.values()) {
                if (e.mPriority == 8 || e.mPriority == 2) {
                    result[0][i] = e.mMessageId;
                    result[1][i] = e.mAttachmentId;
                    result[2][i++] = e.mProgress;
                }
            }
            return result;
        }

        /**
         * Linear scan of the queued entries only, because the tree is ordered by priority rather
         * than id. Returns null when the id is not queued, even if it is running.
         */
        synchronized DownloadEntry findEntryByAttachmentId(long attId) {
            DownloadEntry e;
            Iterator<DownloadEntry> i = iterator();
            while (i.hasNext()) {
                e = i.next();
                if (e.mAttachmentId == attId) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Queued ids come first, then running ids, so a cancel for an account reaches both.
         * Because an id is normally in only one place, the list has no repeats.
         */
        synchronized ArrayList<Long> getAttachmentIdsByAccount(long accountid) {
            ArrayList<Long> ids = new ArrayList<Long>();
            collectAccountAttachments(accountid, ids);
            collectInProgressAccountAttachments(accountid, ids);
            return ids;
        }

        private void collectAccountAttachments(long accountid, ArrayList<Long> ids) {
            for(DownloadEntry e : this) {
                if (e.mAccountId == accountid) {
                    ids.add(e.mAttachmentId);
                }
            }
        }

        private void collectInProgressAccountAttachments(long accountId, ArrayList<Long> ids) {
            for(DownloadEntry e : mInProgress.values()) {
                if (e.mAccountId == accountId) {
                    ids.add(e.mAttachmentId);
                }
            }
        }

        /**
         * Same as getAttachmentIdsByAccount but matched on the message id.
         */
        synchronized ArrayList<Long> getAttachmentIdsByMessage(long messageId) {
            ArrayList<Long> ids = new ArrayList<Long>();
            collectMessageAttachments(messageId, ids);
            collectInProgressMessageAttachments(messageId, ids);
            return ids;
        }

        private void collectMessageAttachments(long messageId, ArrayList<Long> ids) {
            for(DownloadEntry e : this) {
                if (e.mMessageId == messageId) {
                    ids.add(e.mAttachmentId);
                }
            }
        }

        private void collectInProgressMessageAttachments(long messageId, ArrayList<Long> ids) {
            for(DownloadEntry e : mInProgress.values()) {
                if (e.mMessageId == messageId) {
                    ids.add(e.mAttachmentId);
                }
            }
        }

        /**
         * Null when the attachment is only queued or is unknown.
         */
        synchronized DownloadEntry getInProgressEntry(long attachmentId) {
            return mInProgress.get(attachmentId);
        }

        /**
         * Called by the download thread after each processQueue pass. It does not stop the service
         * directly; it sends ACTION_STOP_SERVICE to it. That action maps to no runnable, but
         * onStartCommand still posts StopDownloadServiceRunnable with the new startId, so the real
         * check runs on the handler thread in stopDownloadService.
         */
        synchronized void stopIfEmpty() {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "checkEmpty>");
            }
            if (!isEmpty()) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    Download Queue is not empty, return.");
                }
            }else{
                Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_STOP_SERVICE");
                intent.setClassName("com.htc.android.mail",
                    "com.htc.android.mail.mailservice.AttachmentDownloadService");
                mContext.startService(intent);
            }
        }

        /**
         * Runs at the end of every start command and does nothing while anything is queued or
         * running. Otherwise it unregisters the controller callback, tells the download thread to
         * leave its loop, and calls stopSelf(startId). Android honours that only when startId is
         * the latest start, and each newer command posts its own stop check.
         */
        synchronized void stopDownloadService(int startId) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "stopDownloadService>" + startId);
            }
            if (!isEmpty()) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    Download Queue is not empty, return.");
                }
            }else{
                mService.unregisterCallback();
                mService.stopDownloadThread();
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService",
                        "    *** All done; shutting down service.");
                }
                mService.stopSelf(startId);
            }
        }

        /**
         * Overridden so that every emptiness check, including the thread start in addAttachment
         * and both stop paths, counts running downloads too. A set whose only entry is running is
         * not empty.
         */
        @Override
        public synchronized boolean isEmpty() {
            return super.isEmpty() && mInProgress.isEmpty();
        }

        /**
         * Walks from the highest-ranked entry down, starting downloads until two are running, with
         * at most one per account. Example: the queue holds A (account 1), B (account 1) and C
         * (account 2), and nothing is running. A starts; B is skipped and stays queued because
         * account 1 is full; C starts; the loop ends at two running.
         */
        synchronized void processQueue() {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "ProcessQueue>" + size()
                    + " entries, " + mInProgress.size()
                    + " in progress");
            }
            Iterator<DownloadEntry> entries = descendingIterator();
            // Peel off entries to download until we're at max (2 overall, 1 per account)
            while (entries.hasNext()
                   && mInProgress.size() < 2) {
                DownloadEntry downloadEntry = entries.next();
                if(countInProgressForAccount(downloadEntry.mAccountId) >= 1){
                   if (MailSettings.debugLog) {
                        Logger.i("AttachmentDownloadService", "    Skip #" + downloadEntry.mAttachmentId + "; maxed for acct #" + downloadEntry.mAccountId);
                    }
                    continue;
                }
                if(!downloadEntry.mInProgress){
                    // An offline non-real-time entry is not kept for later.
                    // requestStopDownloadProgress sends an intent that reports status 2 for it,
                    // and the entry is dropped from the tree just below. Real-time entries are
                    // attempted regardless of the network.
                    if(!downloadEntry.mRealTime && !DeviceUtils.isNetworkAvailable(mContext)){
                        requestStopDownloadProgress(downloadEntry);
                    }
                    else {
                        startDownload(downloadEntry);
                    }
                    // Removing through the iterator keeps the descending walk valid. Started
                    // entries already live in mInProgress, so only the tree copy goes.
                    entries.remove();
                }
            }
        }

        /**
         * Counts every map entry, including ones stopDownload has released whose end report has
         * not arrived yet. A stopped download therefore still blocks its account until the end
         * callback removes it.
         */
        synchronized int countInProgressForAccount(long acctId) {
            int count = 0;
            for (DownloadEntry e : mInProgress.values()) {
                if (e.mAccountId == acctId) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Returns false only when the attachment is already in mInProgress; otherwise it returns
         * true, even when the start failed. A DownloadException ends the download like a report
         * with status 1024, which logDownloadResult prints as UNKNOW_EXCEPTION. A RemoteException
         * or any other exception only drops the entry through abortDownload, with no end handling
         * or notification.
         */
        synchronized boolean startDownload(DownloadEntry downloadEntry) {
            boolean started = false;
            DownloadEntry inProgress =  mInProgress.get(downloadEntry.mAttachmentId);
            if (inProgress == null) {
                try {
                    if (MailSettings.debugLog) {
                        Logger.i("AttachmentDownloadService", ">> Starting download for attachment #" + downloadEntry.mAttachmentId);
                    }
                    beginDownload(downloadEntry);
                }catch (DownloadException ex) {
                    // End the download with an error status
                    ex.printStackTrace();
                    // With a null request the identity is null, and removeRequest still drops the
                    // entry because it accepts any identity when the request is null.
                    String requestIdentity = (downloadEntry == null || downloadEntry.mRequest == null) ? null : downloadEntry.mRequest.requestId;
                    // Passing the entry's own flags means handleDownloadEnd does its cleanup only
                    // when those flags are positive.
                    handleDownloadEnd(downloadEntry.mAttachmentId, downloadEntry.mFlags, 1024, requestIdentity);
                }catch (RemoteException ex) {
                    ex.printStackTrace();
                    abortDownload(downloadEntry);
                }catch(Exception ex){
                    ex.printStackTrace();
                    abortDownload(downloadEntry);
                }
                started = true;
            }
            return started;
        }

        /**
         * The entry is put into mInProgress and marked running before the request check. So when
         * DownloadException is thrown, the entry is already in the map for handleDownloadEnd's
         * removeRequest to clear. The request then goes to the controller through pauseRequest on
         * a fresh ServiceProxy. If getController gives null, nothing is sent, yet the entry stays
         * running.
         */
        private void beginDownload(DownloadEntry downloadEntry) throws RemoteException, DownloadException {
            downloadEntry.mStartTime = System.currentTimeMillis();
            downloadEntry.mInProgress = true;
            mInProgress.put(downloadEntry.mAttachmentId, downloadEntry);
            if (downloadEntry.mRequest == null) {
                throw new DownloadException("start download a null request.");
            }
            IEmailService service = mService.getController(mContext);
            if (service != null) {
                service.pauseRequest(downloadEntry.mRequest);
            }
        }

        /**
         * Drops the entry from mInProgress entirely. processQueue has already taken it out of the
         * tree, so the attachment is not tracked until it is added again.
         */
        private void abortDownload(DownloadEntry downloadEntry) {
            releaseEntry(downloadEntry, true);
        }

        /**
         * With deleteDownload false, the entry stays in mInProgress and only loses its running
         * mark. stopDownload relies on this to hold the slot until the controller's end report.
         */
        private void releaseEntry(DownloadEntry downloadEntry,
                boolean deleteDownload) {
            if(deleteDownload)
                mInProgress.remove(downloadEntry.mAttachmentId);
            downloadEntry.mInProgress = false;
        }

        /**
         * Handles one end report in a fixed order. It reloads the attachment unless the download
         * was stopped, handles forward success or failure, shows the completion notification and
         * clears download flags on success. It then drops the running entry and kicks the thread
         * so processQueue can fill the freed slot. Reports with flags of 0 or less are ignored,
         * and any matching entry stays in mInProgress.
         */
        synchronized void handleDownloadEnd(long attachmentId, int flags, int status, String requestIdentity) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "endDownload>" + attachmentId + ", " + flags + ", " + status);
            }
            if(flags <= 0) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "ignore attachment(" + attachmentId + ") which was downloaded not via AttachmentDownloadService.");
                }
                return;
            }

            // Status 2, logged as STOP, skips the database read, so every later step gets a null
            // attachment for a stopped download.
            Attachment att = getCompletedAttachment(attachmentId, status);

            handleForwardComplete(att, flags, status);
            handleForwardError(att, flags, status);

            // Shown for every report that gets this far, including stops and failures. With a null
            // attachment the account and message ids are -1, and the file name and path are null.
            showCompleteNotification(att, attachmentId, flags, status);
            clearDownloadFlags(attachmentId, status);

            DownloadEntry downloadEntry = removeRequest(attachmentId, requestIdentity);
            logDownloadResult(downloadEntry, attachmentId, status);
            mService.kick();
        }

        /**
         * Used by processQueue for a non-real-time entry when there is no network, and it leaves
         * the queue itself alone. It sends ACTION_STOP_DOWNLOAD_PROGRESS with the entry's ids,
         * flags and request id. The handler thread turns that intent into
         * StopDownloadProgressRunnable and an onTripleDetail report with status 2.
         */
        private void requestStopDownloadProgress(DownloadEntry downloadEntry) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "stopDownloadProgress>" + downloadEntry);
            }
            if (downloadEntry != null) {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "    accountId>" + downloadEntry.mAccountId);
                }
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "    messageId>" + downloadEntry.mMessageId);
                }
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "    attachmentId>" + downloadEntry.mAttachmentId);
                }
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "    flags>" + downloadEntry.mFlags);
                }
                Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_STOP_DOWNLOAD_PROGRESS");
                intent.setClassName("com.htc.android.mail",
                                "com.htc.android.mail.mailservice.AttachmentDownloadService");
                intent.putExtra(
                    "accountID",
                    downloadEntry.mAccountId);
                intent.putExtra(
                    "messageId",
                    downloadEntry.mMessageId);
                intent.putExtra(
                    "partId",
                    downloadEntry.mAttachmentId);
                intent.putExtra(
                    "downloadFlags",
                    downloadEntry.mFlags);
                intent.putExtra(
                    "requestIdentity",
                    (downloadEntry == null || downloadEntry.mRequest==null) ? null : downloadEntry.mRequest.requestId);
                mContext.startService(intent);
            }
        }

        private Attachment getCompletedAttachment(long attachmentId, int status) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "getDownloadCompleteAttachment>");
            }
            return status == 2 ? null
                    : Attachment.getAttachmentById(mContext, attachmentId, false);
        }

        /**
         * Acts only on a successful (status 0) download of an attachment that still exists and
         * carries the XDays flag. When getUndownloadForwards returns null for its account and
         * message, the message is sent through ControllerService2.sendMailNow. While such
         * attachments remain, nothing happens, and a later end report checks again.
         */
        private void handleForwardComplete(Attachment attachment, int flags, int status) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "doDownloadForwardComplete>");
            }
            if (status == 2) {
                return;
            }
            if (attachment == null) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService",
                        "    attachment is not exist.");
                }
                return;
            }
            if (!Attachment.hasXDaysFlag(flags)) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    is not Download Forward.");
                }
                return;
            }
            if (status != 0) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    download failed.");
                }
                return;
            }
            // Get undownload forwarded attachments of this message.
            if (MailMessage.getUndownloadForwards(mContext, attachment.accountId,
                    Long.parseLong(attachment.messageId)) == null) {
                sendMail(attachment.accountId, Long.parseLong(attachment.messageId));
            }
        }

        private void sendMail(long accountID, long messageID) {
            if (MailSettings.debugLog) {
                Logger.w("AttachmentDownloadService", "sendMail>" + accountID + ", "
                        + messageID);
            }
            ControllerService2.getInstance(mContext).sendMailNow(accountID, messageID, DeviceUtils.getAccountEmail(mContext));
        }

        /**
         * Handles failed downloads, meaning any status other than 0 and 2, of XDays-flagged
         * attachments that still exist. Status 256, logged as MESSAGE_NOT_FOUND, deletes the
         * message's attachments that were not downloaded and sends the message without them. Any
         * other failure lowers the message's retry count and cancels the message's queued entries.
         */
        private void handleForwardError(Attachment attachment, int flags, int status) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "doDownloadForwardErrorHandling>");
            }
            if (status == 2 || status == 0) {
                return;
            }
            if (attachment == null) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService",
                        "    attachment is not exist, can't do error handling.");
                }
                return;
            }
            if (!Attachment.hasXDaysFlag(flags)) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    is not Download Forward.");
                }
                return;
            }
            long messageID = Long.parseLong(attachment.messageId);
            if (status == 256) {
                // delete attachments which are not downloaded.
                MailMessage.deleteUndownloadAttachments(mContext, messageID);
                sendMail(attachment.accountId, messageID);
            } else {
                // decrease the retry count of the message and drop its queued entries
                updateMessageCount(messageID);
                cancelMessageEntries(messageID);
            }
        }

        /**
         * Reads the message row and writes back retryCount - 1, so 3 becomes 2. A message that
         * cannot be found is left unchanged.
         */
        private void updateMessageCount(long messageId) {
            MailMessage msg = MailMessage.getMessageById(mContext, messageId);
            if (msg != null) {
                MailProviderUtil.setRetryCount(mContext,
                    msg.id, msg.retryCount - 1);
            }
        }

        /**
         * Removes only queued entries of the message, through the iterator so the walk stays
         * valid; running downloads of the same message carry on. The removed attachment ids then
         * get a retry count of 3 in one setRetryCount call.
         */
        private void cancelMessageEntries(long messageId) {
            ArrayList<Long> simpleAttachments = null;
            Iterator<DownloadEntry> entries = iterator();
            while(entries.hasNext()){
                DownloadEntry entry = entries.next();
                if(entry.mMessageId == messageId) {
                    if(simpleAttachments == null) {
                        simpleAttachments = new ArrayList<Long>();
                    }
                    simpleAttachments.add(entry.mAttachmentId);
                    entries.remove();
                }
            }
            if (simpleAttachments != null && simpleAttachments.size() > 0) {
                long[] attIds = new long[simpleAttachments.size()];
                for(int i=0; i<simpleAttachments.size(); i++)
                    attIds[i] = simpleAttachments.get(i);
                Attachment.setRetryCount(mContext, null, attIds, 3);
            }
        }

        /**
         * Only a successful download resets the attachment's download flags; failed and stopped
         * ones keep theirs.
         */
        private void clearDownloadFlags(long attachmentId, int status) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "clearDownloadFlags>");
            }
            if (status != 0) {
                return;
            } else {
                Attachment.resetDownloadFlags(mContext, attachmentId);
            }
        }

        private void showCompleteNotification(Attachment attachment, long attachmentId,
                int flags, int status) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "showCompleteNotification>");
            }
            long accountId = -1;
            long messageId = -1;
            String fileName = null;
            String filePath = null;
            if (attachment != null) {
                accountId = attachment.accountId;
                messageId = Long.parseLong(attachment.messageId);
                fileName = attachment.fileName;
                filePath = attachment.filePath;
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    accountId : " + accountId);
                    Logger.i("AttachmentDownloadService", "    messageId : " + messageId);
                    Logger.i("AttachmentDownloadService", "    fileName  : " + fileName);
                    Logger.i("AttachmentDownloadService", "    filePath  : " + filePath);
                }
            } else {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService",
                            "    attachment is not exist.");
                }
            }
            AttachmentNotification.showDownloadCompleteNotificationInLine(mContext, accountId,
                    messageId, attachmentId, filePath, fileName, false, flags, status);
        }

        /**
         * Removes the running entry only when its request is null or its requestId equals the
         * reported identity. An end report carrying a different request's identity therefore
         * leaves the current download in place. The entry is returned either way so its duration
         * can be logged.
         */
        private DownloadEntry removeRequest(long attachmentId,
                String requestIdentity) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "deleteDownloadRequest>");
            }
            DownloadEntry entry = mInProgress.get(attachmentId);
            if (entry != null) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    got request>" + entry.mAttachmentId);
                }
                if(entry.mRequest == null || (entry.mRequest != null && entry.mRequest.requestId.equals(requestIdentity))) {
                    mInProgress.remove(attachmentId);
                }
            }
            return entry;
        }

        /**
         * Logs only when debug logging is on. The time is measured from mQueueTime, so it includes
         * waiting in the queue as well as the transfer. Example: queued at 10000 ms and ended at
         * 75000 ms, it logs 65 seconds.
         */
        private void logDownloadResult(DownloadEntry entry, long attachmentId, int downloadStatus) {
            if (MailSettings.debugLog) {
                long downloadTime = 0;
                if (entry != null) {
                    downloadTime = (System.currentTimeMillis() - entry.mQueueTime) / 1000;
                }
                String status = "Success";
                if (downloadStatus == 2) {
                    status = "STOP";
                } else if (downloadStatus == 515) {
                    status = "CONNECTION_ERROR";
                } else if (downloadStatus == 256) {
                    status = "MESSAGE_NOT_FOUND";
                } else if (downloadStatus == 1025) {
                    status = "NO_STORAGE_SPACE";
                } else if (downloadStatus == 1026) {
                    status = "SERVER_REPLY_ERROR";
                } else if (downloadStatus == 1027) {
                    status = "OUT_OF_MEMORY";
                } else if (downloadStatus == 1028) {
                    status = "MAILBOX_NOT_FOUND";
                } else if (downloadStatus == 513) {
                    status = "CONNECTION_TIMEOUT";
                } else if (downloadStatus == 1030) {
                    status = "REF_MSG_ERROR";
                } else if (downloadStatus == 514) {
                    status = "UNKNOWN_HOST";
                } else if (downloadStatus == 1024) {
                    status = "UNKNOW_EXCEPTION";
                } else if (downloadStatus != 0) {
                    status = "FAIL";
                }
                Logger.i("AttachmentDownloadService", "<< Download finished for attachment #"
                        + attachmentId + "; " + downloadTime
                        + " seconds; download result: " + status);
            }
        }

        /**
         * Fetches the account's forward attachments still needing a download, passing -1 as the
         * message id. It returns true as soon as one of them is queued or running; a null or empty
         * result gives false.
         */
        public synchronized boolean isForwardInDownload(long accountId) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "checkDownloadForwardStatus>");
            }
            HashMap<Long, Long> attachments = MailMessage.getUndownloadForwards(mContext, accountId, -1L);
            boolean exist = false;

            if (attachments != null && attachments.size() > 0) {
                Iterator<Long> iter = attachments.keySet().iterator();
                while (iter.hasNext()) {
                    long attachmentId = iter.next();
                    DownloadEntry d = findEntryByAttachmentId(attachmentId);
                    if(d != null){
                        exist = true;
                        break;
                    }
                    if(getInProgressEntry(attachmentId) != null){
                        exist = true;
                        break;
                    }
                }
            }
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "checkDownloadForwardStatus>" + exist);
            }
            return exist;
        }

        /**
         * Runs when the controller reports that a download has started. Attachments with the
         * ExtendedXDays flag get no start notification, and ids not in mInProgress are ignored.
         */
        public synchronized void notifyDownloadStart(long attachmentId){
            DownloadEntry entry = mInProgress.get(attachmentId);
            if(entry != null && !Attachment.hasExtendedXDaysFlag(entry.mAttachment.flags)) {
                AttachmentNotification.showStartDownloadNotificationInLine(mContext, entry.mAttachment.accountId, entry.mMessageId, attachmentId,
                        entry.mAttachment.fileName, entry.mAttachment.isFromServer, entry.mAttachment.flags);
            }
        }
        /**
         * Progress for an attachment not in mInProgress, such as one whose end report has already
         * arrived, is dropped.
         */
        public synchronized void updateProgress(long attachmentId, int progress){
            DownloadEntry entry = mInProgress.get(attachmentId);
            if(entry != null) {
                entry.mProgress = progress;
                entry.mCallbackTime = System.currentTimeMillis();
                AttachmentNotification.updateNotificationProgressInLine(mContext,
                        entry.mAccountId, attachmentId, entry.mAttachment.flags, progress);
            }
        }

        /**
         * Acts only on a running entry; queued ones are removed by removeAttachment instead. It
         * sends the request back to the controller through sendMessage with true, clears the
         * running mark but keeps the entry in mInProgress, and clears the progress notification.
         * It returns true even if the controller call failed; the slot frees when the end report
         * arrives.
         */
        public synchronized boolean stopDownload(long attachmentId) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "stopDownload>" + attachmentId);
            }
            DownloadEntry entry = mInProgress.get(attachmentId);
            if (entry == null) {
                if (MailSettings.debugLog) {
                    Logger.i("AttachmentDownloadService", "    Not in download progress.");
                }
                return false;
            }

            IEmailService service = mService.getController(mContext);
            if (service != null) {
                try {
                    service.sendMessage(entry.mRequest, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            releaseEntry(entry, false);
            // release notification
            AttachmentNotification.clearProgressNotificationInLine(mContext, attachmentId, entry.mAttachment.flags);
            return true;
        }

        /**
         * Queued foreground (8) entries plus running foreground and auto-download (2) entries.
         * Priority 4 entries and queued priority 2 entries are not counted. canQueue compares this
         * number with its limit of 20.
         */
        public synchronized int getActiveCount() {
            return countForegroundQueued() + countActiveInProgress();
        }

        private int countForegroundQueued() {
            int dlQcount = 0;
            for (Object element : this) {
                DownloadEntry e = (DownloadEntry) element;
                if (e.mPriority == 8) {
                    dlQcount++;
                }
            }
            return dlQcount;
        }

        private int countActiveInProgress() {
            int dlPcount = 0;
            for (DownloadEntry e: mInProgress.values()) {
                if (e.mPriority == 8 || e.mPriority == 2) {
                    dlPcount++;
                }
            }
            return dlPcount;
        }

        /**
         * Together with getActiveCount, this sizes the arrays in getProgressArrays.
         */
        public synchronized int countAutoSyncQueued() {
            int dlQcount = 0;
            for (Object element : this) {
                DownloadEntry e = (DownloadEntry) element;
                if (e.mPriority == 2) {
                    dlQcount++;
                }
            }
            return dlQcount;
        }

        /**
         * Debug output only: queued entries in the order they will be downloaded, then the running
         * ones.
         */
        public synchronized void dumpQueue() {
            Logger.d("AttachmentDownloadService", "dump DownloadSet in AttachmentDownloadService>");
            long now = System.currentTimeMillis();
            Logger.d("AttachmentDownloadService", "    In Queue, " + size()
                + " entries");
            DownloadEntry e;
            for (Iterator<DownloadEntry> iter = descendingIterator(); iter.hasNext();) {
                e = iter.next();
                dumpEntry(now, e);
                Logger.d("AttachmentDownloadService", "    --------------------------------");
            }
            Logger.d("AttachmentDownloadService", "    ================================");
            Logger.d("AttachmentDownloadService", "    --------------------------------");
            synchronized (mInProgress) {
                Logger.d("AttachmentDownloadService", "  In Progress, " + mInProgress.values().size() + " entries");
                for (DownloadEntry ent : mInProgress.values()) {
                    dumpEntry(now, ent);
                    Logger.d("AttachmentDownloadService", "    --------------------------------");
                }
            }
            Logger.d("AttachmentDownloadService", "dump DownloadSet in AttachmentDownloadService<");
        }

        private void dumpEntry(long now, DownloadEntry e) {
            Logger.d("AttachmentDownloadService", "    Account : " + e.mAccountId + ", Attachment : " + e.mAttachmentId);
            Logger.d("AttachmentDownloadService", "      Priority : " + e.mPriority + ", Time : "
                    + e.mQueueTime + (e.mInProgress ? " [In progress]" : ""));
            Attachment att = e.mAttachment;
            if (att == null) {
                Logger.d("AttachmentDownloadService", "      Attachment is null");
            } else {
                Logger.d("AttachmentDownloadService", "          id : " + att.partId + ", accoundId : " + att.accountId);
                Logger.d("AttachmentDownloadService", "          messageId : " + att.messageId + ", filereference : " + att.storageType);
                Logger.d("AttachmentDownloadService", "          flags : " + att.flags);
            }
            if (e.mInProgress) {
                Logger.d("AttachmentDownloadService", "      Progress : " + e.mProgress);
                Logger.d("AttachmentDownloadService", "      Started : " + e.mStartTime + ", Callback : " + e.mCallbackTime);
                Logger.d("AttachmentDownloadService", "      Elapsed : " + ((now-e.mStartTime)/1000) + "s");
                if (e.mCallbackTime > 0) {
                    Logger.d("AttachmentDownloadService", "      CB : " + ((now-e.mCallbackTime)/1000) + "s");
                }
            }
        }

        /**
         * Acts only when at least one foreground (8) entry is queued, on any account. It finds the
         * first running entry of forAccountId whose attachment carries the ExtendedXDays flag,
         * stops it and records its id in mRequeued, which frees that account's single slot. At
         * most one download is stopped per call. It runs under the set's lock because
         * addAttachment calls it.
         */
        public void requeueAutoSync(long forAccountId) {
            boolean foundAutoSync = false;

            // First count up to see how many user entries are in the queue
            if (countForegroundQueued() > 0) {
                DownloadEntry ae = null;
                for (DownloadEntry entry : mInProgress.values()) {
                    if (entry.mAccountId == forAccountId) {
                        if (entry.mAttachment != null && Attachment.hasExtendedXDaysFlag(entry.mAttachment.flags)) {
                            foundAutoSync = true;
                            ae = entry;
                            break;
                        }
                    }
                }

                if (foundAutoSync && ae != null && ae.mAttachmentId > 0) {
                    if (MailSettings.debugLog) {
                        Logger.d("AttachmentDownloadService", "Stop auto sync attachment(" + ae.mAttachmentId + ")");
                    }
                    stopDownload(ae.mAttachmentId);
                    if (MailSettings.debugLog) {
                        Logger.d("AttachmentDownloadService", "Requeue auto sync attachment(" + ae.mAttachmentId + ")");
                    }

                    mRequeued.add(ae.mAttachmentId);
                }
            } else {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "No user requests waiting...");
                }
            }
        }

        /**
         * Called after each end report. It copies the stopped auto-download ids, clears the list,
         * and asks the service to queue them again with an ACTION_ADD_ATTACHMENT intent carrying
         * download flags 32 and isIgnoreSizeLimitForDraft true. They return as new entries with
         * fresh queue times. Example: mRequeued [40, 41] becomes one intent with partIdList {40,
         * 41}.
         */
        public void flushRequeued() {
            int requeuedNum = mRequeued.size();

            if (requeuedNum > 0) {
                long[] attachIds = new long[requeuedNum];
                Iterator itr = mRequeued.iterator();
                int index = 0;
                while (itr.hasNext()) {
                    attachIds[index++] = ((Long)itr.next()).longValue();
                }

                mRequeued.clear();

                startAutoDownloadService(mContext, attachIds, true);
            }
        }
    }

    // The set of download requests
    private final DownloadSet mDownloadSet = new DownloadSet(
            new PriorityComparator());
    /**
     * Opened by kick() and closed by the download thread at the start of each pass.
     */
    private final ConditionVariable mKickCondition = new ConditionVariable();
    // Set to true if the download thread should stop
    private boolean mThreadStopped = true;
    /**
     * Guards mThreadStopped, which starts true, so the first addAttachment starts the download
     * thread instead of kicking one.
     */
    private Object mThreadLock = new Object();
    /**
     * Created once by getCallback and then reused, so every ServiceProxy from getController, and
     * unregisterCallback, get the same instance.
     */
    private IEmailServiceCallback mCallback = null;
    /**
     * Set in onCreate and cleared by the first needLoadUndownloadComplete call, so unfinished
     * downloads are reloaded once per created instance.
     */
    private boolean mFirstStart = false;

    /**
     * Set in onDestroy. DownloadCallback and the static accessors check it, so reports arriving
     * after destruction are ignored.
     */
    private boolean mDestroyed = false;
    /**
     * Set in onCreate and cleared in onDestroy. The static notification-builder and message-id
     * helpers go through it; when no live instance exists they do nothing or return null or -1.
     */
    static volatile AttachmentDownloadService sInstance = null;

    /**
     * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mConnectivityReceiver = new AttachmentDownloadReceiver(this);

    /**
     * Stored and returned through updateNotificationBuilder and currentNotificationBuilder.
     */
    private Notification.Builder mNotificationBuilder = null;

    /**
     * Maps attachment id to message id. It is filled and read through rememberMessageId,
     * lookupMessageId and forgetMessageId.
     */
    private HashMap<Long, Long> mMessageIdMap = new HashMap<Long, Long>();

    /**
     * It's a special exception class just for the download service.
     */
    private static class DownloadException extends Exception {
        public DownloadException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Checks the flags in a fixed order and the first match wins, so an attachment carrying both
     * the XDays and the TooLarge flag gets 4, not 8. When no flag matches, the result is -1, which
     * addAttachment treats as a request to drop the attachment from the queue.
     */
    private static int getDownloadPriority(Attachment attachment) {
        int priority = -1;

        int flags = attachment.flags;

        // send mail 4, foreground 8, auto download 2
        if(Attachment.hasXDaysFlag(flags))
            priority = 4;
        else if(Attachment.hasTooLargeFlag(flags))
            priority = 8;
        else if(Attachment.hasExtendedXDaysFlag(flags))
            priority = 2;

        return priority;
    }

    /**
     * Built from an ACTION_CANCEL_QUEUED_ATTACHMENT intent. Any combination of attachment ids, one
     * account and message ids may be set, and run applies each part that is present. If the weakly
     * held service has been collected, nothing happens.
     */
    private static class CancelQueuedAttachmentRunnable implements Runnable {

        long[] mAttachmentIds;
        /**
         * -1 means no account was given; getRunnableByIntent sets this only when the extra differs
         * from -1.
         */
        long mAccountId = -1;
        long[] mMessageIds;

        WeakReference<AttachmentDownloadService> mServiceRef;

        public CancelQueuedAttachmentRunnable(AttachmentDownloadService downloadService) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(downloadService);
        }

        public void setAttachmentIds(long[] attachmentIds) {
            mAttachmentIds = attachmentIds;
        }

        public void setAccountId(long accountId) {
            mAccountId = accountId;
        }

        public void setMessageIds(long[] messageIds) {
            mMessageIds = messageIds;
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "Run CancelQueuedAttachmentRunnable>");
            }
            if (mServiceRef != null) {
                AttachmentDownloadService downloadService = mServiceRef.get();
                if (downloadService != null) {

                    if(mAttachmentIds != null && mAttachmentIds.length > 0) {
                        downloadService.cancelAttachments(mAttachmentIds);
                    }
                    if(mAccountId != -1) {
                        downloadService.cancelAccountAttachments(mAccountId);
                    }
                    if (mMessageIds != null && mMessageIds.length > 0) {
                        downloadService.cancelMessageAttachments(mMessageIds);
                    }
                }
            }
        }
    };

    /**
     * Each id is dequeued or stopped, and the thread kicked, one at a time through
     * removeAttachment.
     */
    void cancelAttachments(long[] attachmentIds) {
        if (attachmentIds != null && attachmentIds.length > 0) {
            for(long id : attachmentIds) {
                removeAttachment(id);
            }
        }
    }

    /**
     * Account ids of 0 or less are ignored. The id list is taken in one synchronized call, and
     * then each attachment is removed separately: queued ones are dequeued and running ones are
     * stopped.
     */
    void cancelAccountAttachments(long accountId) {
        if (accountId > 0) {
            ArrayList<Long> ids = mDownloadSet.getAttachmentIdsByAccount(accountId);
            if (ids != null && ids.size() > 0) {
                for (Long id : ids) {
                    removeAttachment(id);
                }
            } else if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "no attachments in queue");
            }
        }
    }

    void cancelMessageAttachments(long[] messageIds) {
        if (messageIds != null && messageIds.length > 0){
            for (long msgId : messageIds) {
                cancelMessageAttachment(msgId);
            }
        }
    }

    /**
     * Same steps per message; message ids of 0 or less are skipped.
     */
    void cancelMessageAttachment(long messageId) {
        if (messageId > 0) {
            ArrayList<Long> ids = mDownloadSet.getAttachmentIdsByMessage(messageId);
            if (ids != null && ids.size() > 0) {
                for (Long id : ids) {
                    removeAttachment(id);
                }
            } else if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "no attachments in queue");
            }
        }
    }

    /**
     * Tries the queue first. If the id is not queued, it is stopped as a running download. Returns
     * false when the id is in neither place. Kicks every time so the download thread can refill
     * freed slots.
     */
    private boolean removeAttachment(long attachmentId) {
        DownloadEntry entry = mDownloadSet.findEntryByAttachmentId(attachmentId);
        boolean removed;
        if (entry != null) {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "Dequeued attachmentId: " + attachmentId);
            }
            mDownloadSet.removeEntry(entry);
            removed = true;
        } else {
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "Stop attachmentId in progress: " + attachmentId);
            }
            removed = mDownloadSet.stopDownload(attachmentId);
        }
        kick();
        return removed;
    }

    public static void cancelQueuedAttachment(Context context, long attachmentId) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "cancelQueuedAttachment>"+ attachmentId);
        }
        long[] attachIds = new long[] { attachmentId };
        cancelQueuedAttachmentList(context, attachIds);
    }

    /**
     * Sends two start intents: one to AttachmentIntentService to clear the attachments' message
     * notifications, then one to this service to take them off the queue. A null or empty array
     * sends neither.
     */
    public static void cancelQueuedAttachmentList(Context context, long[] attachIds) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "cancelQueuedAttachmentList>"
                    + DeviceUtils.formatIds(attachIds));
        }
        if(attachIds == null || attachIds.length == 0){
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "cancelQueuedAttachmentList attachIds is empty");
            }
            return;
        }

        // remove from notification bar / category list.
        Intent deleteMsgIntent =
                new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.ACTION_CLEAR_MESSAGE_NOTIFICATION");
        deleteMsgIntent.setClassName("com.htc.android.mail",
                "com.htc.android.mail.mailservice.AttachmentIntentService");
        deleteMsgIntent.putExtra(
                "partIdList", attachIds);
        context.startService(deleteMsgIntent);
        // removed from download queue
        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CANCEL_QUEUED_ATTACHMENT");
        intent.setClassName("com.htc.android.mail",
                "com.htc.android.mail.mailservice.AttachmentDownloadService");
        intent.putExtra("partIdList", attachIds);
        context.startService(intent);
    }

    /**
     * Only the account id is sent. The receiving side drops -1 when parsing the intent and skips
     * ids of 0 or less when cancelling.
     */
    public static void cancelAccountQueuedAttachment(Context context, long accountId) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "cancelAccountQueuedAttachment>" + accountId);
        }

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CANCEL_QUEUED_ATTACHMENT");
        intent.setClassName("com.htc.android.mail",
                "com.htc.android.mail.mailservice.AttachmentDownloadService");
        intent.putExtra("accountID",
                accountId);
        context.startService(intent);
    }

    public static void cancelMessageQueuedAttachment(Context context, long messageId) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "cancelMessageQueuedAttachment>" + messageId);
        }
        long[] messageIds = new long[] {messageId};
        cancelMessageQueuedAttachments(context, messageIds);
    }

    /**
     * The ids travel as messageIdList, and CancelQueuedAttachmentRunnable cancels each message's
     * queued and running attachments.
     */
    public static void cancelMessageQueuedAttachments(Context context, long[] messageIds) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "cancelMessageQueuedAttachment>"
                    + DeviceUtils.formatIds(messageIds));
        }

        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CANCEL_QUEUED_ATTACHMENT");
        intent.setClassName("com.htc.android.mail",
                "com.htc.android.mail.mailservice.AttachmentDownloadService");
        intent.putExtra("messageIdList",
                messageIds);
        context.startService(intent);
    }

    /**
     * Queues attachments the user asked for, with download flags 2 and real-time true, so
     * processQueue starts them even without a network. Nothing is sent for a null or empty id
     * array. The account and message ids travel along so that a refusal by canQueue can be
     * reported against them.
     */
    public static void addUserRequestAttachmentsToQueue(Context context, long accountId,
            long messageId, long[] attachIds) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "addUserRequestAttachmentsToQueue>");
            Logger.d("AttachmentDownloadService", "    accountId   : " + accountId);
            Logger.d("AttachmentDownloadService", "    messageId   : " + messageId);
            Logger.d("AttachmentDownloadService", "    attachIds   : "
                    + DeviceUtils.formatIds(attachIds));
        }
        if (attachIds != null && attachIds.length > 0) {
            Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_ADD_ATTACHMENT");
            intent.setClassName("com.htc.android.mail",
                    "com.htc.android.mail.mailservice.AttachmentDownloadService");
            intent.putExtra("accountID",
                    accountId);
            intent.putExtra("messageId",
                    messageId);
            intent.putExtra("downloadFlags",
                    2);
            intent.putExtra("partIdList", attachIds);
            intent.putExtra("isRealTimeDownloadRequest", true);
            context.startService(intent);
        }
    }

    public static void addForwardAttachmentsToQueue(Context context, HashMap<Long, Long> attachments) {
        addForwardAttachmentsToQueue(context, attachments, false);
    }

    /**
     * Map keys are attachment ids and values are message ids, as the debug log prints them. Only
     * the keys are sent, with download flags 4. The two-argument overload passes realTime false,
     * so these entries become stop reports when offline.
     */
    public static void addForwardAttachmentsToQueue(Context context, HashMap<Long, Long> attachments, boolean realTime) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "addForwardAttachmentsToQueue>");
        }
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        if (MailSettings.debugLog) {
            Iterator iter = attachments.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                long key = (Long) entry.getKey();
                long val = (Long) entry.getValue();
                Logger.d("AttachmentDownloadService", "    attachmentId : " + key);
                Logger.d("AttachmentDownloadService", "    messageId    : " + val);
            }
        }

        // The map's iteration order sets the array order; the queue sorts entries by its own order
        // anyway.
        long[] attachIds = new long[attachments.entrySet().size()];
        Iterator itr = attachments.entrySet().iterator();
        int i = 0;
        while (itr.hasNext()) {
            Map.Entry<Long, Long> entry = (Map.Entry<Long, Long>) itr
                    .next();
            attachIds[i++] = entry.getKey();
         }
        if (attachIds != null) {
            Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_ADD_ATTACHMENT");
            intent.setClassName("com.htc.android.mail",
                    "com.htc.android.mail.mailservice.AttachmentDownloadService");
            intent.putExtra("partIdList", attachIds);
            intent.putExtra("downloadFlags",
                    4);
            intent.putExtra("isRealTimeDownloadRequest",
                    realTime);
            context.startService(intent);
        }
    }

    /**
     * Asks the service to report, through the listener's onItemReset, whether any forward
     * attachment of the account is still queued or running. Account ids of 0 or less send nothing,
     * so no report comes back for them.
     */
    public static void checkDownloadForwardStatus(Context context, long accountId) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "checkDownloadForwardStatus>");
            Logger.d("AttachmentDownloadService", "    accountId   : " + accountId);
        }
        if (accountId <= 0) {
            return;
        } else {
            Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CHECK_FORWARD_STATUS");
            intent.setClassName("com.htc.android.mail",
                    "com.htc.android.mail.mailservice.AttachmentDownloadService");
            intent.putExtra("accountID",
                    accountId);
            context.startService(intent);
        }
    }

    /**
     * When the service is gone, it still answers with 1284, the value the log calls Not In
     * Download, so the listener gets a reply for every positive account id.
     */
    private static class CheckForwardStatusRunnable implements Runnable {
        long mAccountId;
        WeakReference<AttachmentDownloadService> mServiceRef;

        public CheckForwardStatusRunnable(AttachmentDownloadService downloadService) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(downloadService);
        }

        public void setAccountId(long accountId) {
            mAccountId = accountId;
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "Run CheckForwardStatusRunnable>"
                        + mAccountId);
            }
            if (mAccountId > 0) {
                if (mServiceRef == null) {
                    ControllerBinder.listenerStub.onItemReset(
                            mAccountId,
                            1284);
                    if (MailSettings.debugLog) {
                        Logger.d(
                            "AttachmentDownloadService",
                            "    call back downloadForwardStatus> Not In Download(1284)");
                    }
                }else{
                    AttachmentDownloadService downloadService = mServiceRef.get();
                    if (downloadService == null) {
                        ControllerBinder.listenerStub.onItemReset(
                                mAccountId,
                                1284);
                        if (MailSettings.debugLog) {
                            Logger.d(
                                "AttachmentDownloadService",
                                "    call back downloadForwardStatus> Not In Download(1284)");
                        }
                    } else {
                        downloadService.reportForwardStatus(mAccountId);
                    }
                }
            }
        }
    };

    /**
     * 1283 is logged as In Download and 1284 as Not In Download; both go to onItemReset with the
     * account id.
     */
    void reportForwardStatus(long accountId) {
        if (mDownloadSet.isForwardInDownload(accountId)) {
            ControllerBinder.listenerStub.onItemReset(accountId,
                    1283);
            if (MailSettings.debugLog) {
                Logger.d(
                    "AttachmentDownloadService",
                    "call back downloadForwardStatus> In Download(1283)");
            }
        } else {
            ControllerBinder.listenerStub
                    .onItemReset(
                        accountId,
                        1284);
            if (MailSettings.debugLog) {
                Logger.d(
                    "AttachmentDownloadService",
                    "call back downloadForwardStatus> Not In Download(1284)");
            }
        }
    }

    /**
     * The answer comes back later through CheckDownloadProgressRunnable as an onIdLists call.
     */
    public static void checkAttachmentDownloadProgress(Context context) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "checkAttachmentDownloadProgress>");
        }
        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_CHECK_DOWNLOAD_PROGRESS");
        intent.setClassName("com.htc.android.mail",
                "com.htc.android.mail.mailservice.AttachmentDownloadService");
        context.startService(intent);
    }

    /**
     * Passes the three rows of getProgressArrays positionally as onIdLists' three arrays: message
     * ids, attachment ids, progress values.
     */
    private static class CheckDownloadProgressRunnable implements Runnable {
        WeakReference<AttachmentDownloadService> mServiceRef;

        public CheckDownloadProgressRunnable(AttachmentDownloadService downloadService) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(
                    downloadService);
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "Run CheckDownloadProgressRunnable>");
            }
            if (mServiceRef != null) {
                AttachmentDownloadService downloadService = mServiceRef.get();
                if (downloadService != null) {
                    long[][] result = downloadService.getDownloadProgress();
                    if (MailSettings.debugLog) {
                        Logger.d("AttachmentDownloadService",
                                "    callback, return all download progress.");
                    }
                    ControllerBinder.listenerStub.onIdLists(result[0], result[1], result[2]);
                }
            }

        }
    };

    long[][] getDownloadProgress() {
        return mDownloadSet.getProgressArrays();
    }

    /**
     * Used by canQueue. It counts only what getActiveCount counts, not every queued entry.
     */
    int getQueueSize() {
        return mDownloadSet.getActiveCount();
    }

    void updateNotification(long attachmentId) {
        mDownloadSet.notifyDownloadStart(attachmentId);
    }

    void updateProgress(long attachmentId, int progress) {
        mDownloadSet.updateProgress(attachmentId, progress);
    }

    /**
     * End handling runs first, so the finished entry leaves mInProgress before the stopped auto
     * downloads are sent back for queueing.
     */
    void onDownloadEnd(long attachmentId, int flags, int status, String requestIdentity) {
        mDownloadSet.handleDownloadEnd(attachmentId, flags, status, requestIdentity);
        mDownloadSet.flushRequeued();
    }

    /**
     * Reports a stop, status 2, for one attachment to the controller listener through
     * onTripleDetail, in the same form as a download end report. Any id of 0 or less suppresses
     * the report, including the -1 used when an extra is missing.
     */
    private static class StopDownloadProgressRunnable implements Runnable {
        long mAccountId;
        long mMessageId;
        long mAttachmentId;
        int mFlags;
        String mRequestIdentity;

        public StopDownloadProgressRunnable(long accountId, long messageId, long attachmentId,
                int flags, String  requestIdentity) {
            mAccountId = accountId;
            mMessageId = messageId;
            mAttachmentId = attachmentId;
            mFlags = flags;
            mRequestIdentity = requestIdentity;
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d(
                    "AttachmentDownloadService",
                    "Run StopDownloadProgressRunnable>"
                        + mAccountId + ", " + mMessageId + ", "
                        + mAttachmentId + ", " + mFlags);
            }

            if (mAccountId > 0 && mMessageId > 0 && mAttachmentId > 0) {
                ControllerBinder.listenerStub.onTripleDetail(
                        mAccountId, mMessageId, mAttachmentId, mFlags,
                        2,
                        mRequestIdentity);
            }
        }
    };

    /**
     * Reloads attachments from the database by the download flag values 4, 2 and 32, the same
     * values the add helpers send as downloadFlags. It feeds them to onAttachmentsChanged as
     * non-real-time requests. It runs on the first start of an instance and on any start without
     * an action.
     */
    private static class LoadUndownloadCompletedAttachmentRunnable implements Runnable {
        WeakReference <AttachmentDownloadService> mServiceRef;

        public LoadUndownloadCompletedAttachmentRunnable(
                AttachmentDownloadService downloadService) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(downloadService);
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "Run LoadUndownloadCompletedAttachmentRunnable>");
            }
            if(mServiceRef != null){
                AttachmentDownloadService downloadService = mServiceRef.get();
                if(downloadService != null){
                    // load attachments whose download was not completed
                    ArrayList<Attachment> attachments =
                                Attachment.getAttachments(
                                        downloadService.getServiceContext(),
                                        new int[] {
                                                4,
                                                2,
                                                32,
                                        }, null, false, 3, false);

                    if (attachments != null) {
                        downloadService.onAttachmentsChanged(attachments);
                    }
                }
            }
        }
    }

    private Context getServiceContext(){
        return mContext;
    }

    /**
     * Listener handed to the controller together with each ServiceProxy. Three calls do work:
     * onTripleUpdated shows the start notification, onTripleStatus updates progress and
     * onTripleDetail ends the download; the rest do nothing. Each of the three returns early once
     * the service is destroyed.
     */
    public static class DownloadCallback extends IEmailServiceCallback.Stub {

        private Context mContext;
        private AttachmentDownloadService mService;

        public DownloadCallback(Context context, AttachmentDownloadService service) {
            mContext = context;
            mService = service;
        }

        @Override
        public void onTripleUpdated(long accountId, long messageId, long attachmentId) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService",
                        "callback, attachmentDownloadStart>");
                Logger.d("AttachmentDownloadService",
                        "    accountId     : " + accountId);
                Logger.d("AttachmentDownloadService",
                        "    messageId     : " + messageId);
                Logger.d("AttachmentDownloadService",
                        "    partId        : " + attachmentId);
            }
            if (mService == null || mService.mDestroyed){
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "    mService is null or destroyed.");
                }
                return;
            }
            mService.updateNotification(attachmentId);
        }

        @Override
        public void onTripleStatus(long accountId, long messageId,
                long attachmentId, int progress) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService",
                        "callback, attachmentProgressChange>");
                Logger.d("AttachmentDownloadService",
                        "    accountId     : " + accountId);
                Logger.d("AttachmentDownloadService",
                        "    messageId     : " + messageId);
                Logger.d("AttachmentDownloadService",
                        "    partId        : " + attachmentId);
                Logger.d("AttachmentDownloadService",
                        "    progress      : " + progress);
            }
            if (mService == null || mService.mDestroyed) {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService",
                            "    mService is null or destroyed.");
                }
                return;
            }

            mService.updateProgress(attachmentId, progress);
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        @Override
        public void onComplete(long accountId) {
        }

        @Override
        public void onItemRange(long accountId, int itemId, int requestcount) {
        }

        @Override
        public void onItemFlag(long accountId, int itemId,
                String messageId, boolean value) {
        }

        @Override
        public void onItemText(long accountId, int itemId, String value) {
        }

        @Override
        public void onItemInfo(long accountId, int id,
                long longInt, String decodedString) {

        }

        @Override
        public void onItemCount(long accountId, int itemId,
                int totalcount, int unreadcount) {
        }

        @Override
        public void onItemReset(long accountId, int itemId) {
        }

        @Override
        public void setState(int state) {
        }

        @Override
        public void onItemState(long accountId, int itemId, int value) {
        }

        /**
         * result is the status code that handleDownloadEnd and logDownloadResult interpret: 0 is
         * success and 2 is a stop.
         */
        @Override
        public void onTripleDetail(long accountId, long messageId,
                long partId, int flags, int result, String requestIdentity) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService",
                        "callback, attachmentDownloadComplete>");
                Logger.d("AttachmentDownloadService",
                        "    accountId     : " + accountId);
                Logger.d("AttachmentDownloadService",
                        "    messageId     : " + messageId);
                Logger.d("AttachmentDownloadService",
                        "    partId        : " + partId);
                Logger.d("AttachmentDownloadService",
                        "    flags         : " + flags);
                Logger.d("AttachmentDownloadService",
                        "    statusCode    : " + result);
            }
            if (mService == null || mService.mDestroyed) {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService",
                            "    mService is null or destroyed.");
                }
                return;
            }
            mService.onDownloadEnd(partId, flags, result, requestIdentity);
        }

        @Override
        public void onKeyValue(String keyString, long stateValue) {
            // DO nothing here.
        }

        @Override
        public void onKeyValueStatus(String keyString, long stateValue,
                int opertainType) {
            // DO nothing here.
        }

        @Override
        public void onKeyRemoved(String keyString, long messageId) {
            // DO nothing here.
        }

        @Override
        public void onRequestMessages(long accountId, Request request,
                MailMessage[] messages) {
            // DO nothing here.
        }

        @Override
        public void onRequestMessagesDone(long accountId, Request request,
                MailMessage[] messages) {
            // DO nothing here.
        }

        @Override
        public void onRequestMessagesCount(long accountId, Request command,
                MailMessage[] messages, int remaining) {
            // DO nothing here.
        }

        @Override
        public void onProgress(long accountId, int progress) {
            // DO nothing here.
        }

        @Override
        public void onNamed(long accountId, String value) {
            // do nothing here.
        }

        @Override
        public void onNamedStatus(long accountId, String name, int cookie, int progress) {
            // do nothing here.
        }

        @Override
        public String resolveName(String to) {
            return null;
        }

        @Override
        public void onIdLists(long[] messageDeletes, long[] messageChanges,
                long[] messageAdds) {
            // do nothing here.
        }

        @Override
        public void onIdListUpdate(long accountId, long localId,
                long[] remoteIds, int status) {
            // do nothing here.
        }

        @Override
        public void onPairUpdated(long accountId, long localId) {
            // do nothing here.
        }

        @Override
        public void onPairRemoved(long accountId, long localId) {
            // do nothing here.
        }

        @Override
        public void onPairCleared(long accountId, long localId) {
            // do nothing here.
        }

        @Override
        public void onPairStatus(long accountId, long localId, int status, int progress) {
            // do nothing here.
        }

        @Override
        public void onPairText(long accountId, long localId, String value) {
            // do nothing here.
        }

        @Override
        public void onPairCounted(long accountId, long localId, int value) {
            // do nothing here.
        }

        @Override
        public void onPairTextSize(long accountId, long localId, String value, long size) {
            // do nothing here.
        }
    }

    void onAttachmentsChanged(ArrayList<Attachment> atts){
        onAttachmentsChanged(atts, false);
    }

    /**
     * Shared by the reload and intent paths. The realTime flag applies to every attachment in the
     * list.
     */
    void onAttachmentsChanged(ArrayList<Attachment> atts, boolean realTime) {
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "onChange, List>");
        }

        if((atts!=null) && (atts.size() > 0)) {
            mDownloadSet.addAttachments(mContext, atts, realTime);
        }
        else{
            if (MailSettings.debugLog) {
                Logger.i("AttachmentDownloadService", "    atts is null");
            }
        }
    }

    private void closeKick(){
        mKickCondition.close();
    }

    /**
     * block returns when kick opens the condition or after waitTime milliseconds, whichever comes
     * first.
     */
    private void waitForKick(long waitTime){
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "waiting " + waitTime + " ms.");
        }
        mKickCondition.block(waitTime);
    }

    /**
     * May be called from any thread. With no thread waiting, the condition stays open until the
     * next closeKick, so the next wait returns at once.
     */
    final void kick() {
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "kick.");
        }
        mKickCondition.open();
    }

    /**
     * Clears the stopped flag before starting, so the new thread's loop condition holds from its
     * first check. Each call creates a new thread, and addAttachment calls it only after seeing
     * the flag set.
     */
    private void startDownloadThread(){
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "startDownloadThread>");
        }
        synchronized(mThreadLock) {
            mThreadStopped = false;
            new Thread(new DownloadAttachmentsRunnable(this), "AttachmentDownloadService").start();
        }
    }

    private boolean isDownloadThreadStopped(){
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "isDownloadThreadStop>" + mThreadStopped);
        }
        synchronized(mThreadLock) {
            return mThreadStopped;
        }
    }

    /**
     * Sets the flag and kicks, so a thread blocked in waitForKick wakes, sees the flag and leaves
     * its loop instead of sleeping up to five minutes.
     */
    private void stopDownloadThread(){
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "stopDownloadThread>");
        }
        synchronized(mThreadLock) {
            mThreadStopped = true;
        }
        kick();
    }

    /**
     * Does nothing if no callback was ever created. A RemoteException is printed and otherwise
     * ignored, so the stop sequence continues.
     */
    private void unregisterCallback(){
        if (MailSettings.debugLog) {
            Logger.i("AttachmentDownloadService", "unregisterCallback>");
        }
        if (mCallback != null) {
            try {
                IEmailService controller = getController(mContext);
                if(controller != null){
                    controller.unregisterListener(mCallback);
                    if (MailSettings.debugLog) {
                        Logger.i("AttachmentDownloadService", "    unregistered.");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Body of the download thread. Each pass starts what processQueue allows, asks for a stop when
     * everything is empty, and then sleeps until kicked. The loop ends once stopDownloadThread has
     * set the flag, which is checked at the top of each pass.
     */
    private static class DownloadAttachmentsRunnable implements Runnable {
        WeakReference<AttachmentDownloadService> mServiceRef;

        public DownloadAttachmentsRunnable(AttachmentDownloadService downloadService) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(downloadService);
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "*** run DownloadAttachmentsRunnable");
            }
            AttachmentDownloadService downloadService = mServiceRef.get();
            if (downloadService != null) {

                DownloadSet downloadSet = downloadService.getDownloadSet();
                if(downloadSet != null){
                    while (!downloadService.isDownloadThreadStopped()) {
                        // Closing before processQueue, not after, means a kick that arrives during
                        // the pass leaves the condition open, so the following wait returns at
                        // once and no wake-up is lost.
                        downloadService.closeKick();
                        downloadSet.processQueue();
                        downloadSet.stopIfEmpty();

                        // wake up at the latest after 5 minutes
                        downloadService.waitForKick(300000L);
                    }
                }
            }
        }
    }

    private DownloadSet getDownloadSet(){
        return mDownloadSet;
    }

    /**
     * True on the first start after onCreate, which also clears mFirstStart. It is also true when
     * the intent is null, as on a START_STICKY restart, or has no action. Intents built by this
     * class's helpers always carry an action, so after the first start they do not trigger a
     * reload.
     */
    private boolean needLoadUndownloadComplete(Intent intent) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService",
                    "needLoadUndownloadCompleteAttachments>");
        }

        boolean needLoadUndownloadCompleteAttachments = false;
        if (mFirstStart) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService",
                        "    service start first time, need load undownload complete attachments.");
            }
            mFirstStart = false;
            needLoadUndownloadCompleteAttachments = true;
        } else {
            if (intent == null) {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService",
                            "    intent null, need load undownload complete attachments.");
                }
                needLoadUndownloadCompleteAttachments = true;
            } else {
                String action = intent.getAction();
                if (action == null || action.isEmpty()) {
                    if (MailSettings.debugLog) {
                        Logger.d("AttachmentDownloadService",
                                "    no action, need load undownload complete attachments.");
                    }
                    needLoadUndownloadCompleteAttachments = true;
                }
            }
        }
        return needLoadUndownloadCompleteAttachments;
    }

    /**
     * Posted last by every onStartCommand, so it runs after that command's load and action
     * runnables on the handler thread.
     */
    private static class StopDownloadServiceRunnable implements Runnable {
        WeakReference<AttachmentDownloadService> mServiceRef;
        int mStartId = -1;

        public StopDownloadServiceRunnable(AttachmentDownloadService downloadService,
                int startId) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(downloadService);
            mStartId = startId;
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "Run StopDownloadServiceRunnable>");
            }
            if (mServiceRef != null) {
                AttachmentDownloadService downloadService = mServiceRef.get();
                if (downloadService != null) {
                    downloadService.stopService(mStartId);
                }
            }
        }
    };

    void stopService(int startId){
        mDownloadSet.stopDownloadService(startId);
    }

    /**
     * Maps the intent's action to one Runnable and copies its extras into it. A field is set only
     * when the extra differs from its default: -1, 0, false, or a null or empty array. Unknown
     * actions, ACTION_STOP_SERVICE and a null intent give null; onStartCommand posts the stop
     * check regardless.
     */
    private Runnable getRunnableByIntent(Intent intent) {
        Runnable runnable = null;

        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "getRunnableByIntent>");
        }
        if (intent != null) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "    Action>" + intent.getAction());
            }

            if ("com.htc.android.mail.intent.action.ACTION_ADD_ATTACHMENT".equals(intent.getAction())) {
                runnable = new AddAttachmentsRunnable(AttachmentDownloadService.this);

                long accountId = intent.getLongExtra(
                        "accountID", -1);
                if (accountId != -1) {
                    ((AddAttachmentsRunnable) runnable).setAccountId(accountId);
                }
                long messageId = intent.getLongExtra(
                        "messageId", -1);
                if (messageId != -1) {
                    ((AddAttachmentsRunnable) runnable).setMessageId(messageId);
                }
                long[] attachIds = intent.getLongArrayExtra("partIdList");
                if (attachIds != null && attachIds.length > 0) {
                    ((AddAttachmentsRunnable) runnable).setAttachmentIds(attachIds);
                }
                // Download flags choose which attachment rows AddAttachmentsRunnable loads. A
                // missing extra or 0 leaves mFlags at 0, and the runnable then returns without
                // queueing.
                int flags = intent.getIntExtra("downloadFlags", 0);
                if (flags > 0) {
                    ((AddAttachmentsRunnable) runnable).setFlags(flags);
                }
                boolean realTime = intent.getBooleanExtra(
                        "isRealTimeDownloadRequest", false);
                if (realTime) {
                    ((AddAttachmentsRunnable) runnable).setRealTime(realTime);
                }
                boolean ignoreSizeLimit = intent.getBooleanExtra(
                        "isIgnoreSizeLimitForDraft", false);
                if (ignoreSizeLimit) {
                    ((AddAttachmentsRunnable) runnable).setIgnoreSizeLimit(ignoreSizeLimit);
                }

                if (MailSettings.debugLog && attachIds != null) {
                    Logger.d("AttachmentDownloadService", "    accountId : " + accountId);
                    Logger.d("AttachmentDownloadService", "    messageId : " + messageId);
                    Logger.d("AttachmentDownloadService", "    attachIds : "
                            + DeviceUtils.formatIds(attachIds));
                    Logger.d("AttachmentDownloadService", "    requestFlag : " + flags);
                }

            } else if ("com.htc.android.mail.intent.action.ACTION_CANCEL_QUEUED_ATTACHMENT".equals(intent.getAction())) {
                    runnable = new CancelQueuedAttachmentRunnable(AttachmentDownloadService.this);

                    // Each list is set only when non-empty, so run skips the parts that were not
                    // given.
                    long[] attachIds = intent.getLongArrayExtra("partIdList");
                    if (attachIds != null && attachIds.length > 0) {
                        ((CancelQueuedAttachmentRunnable) runnable).setAttachmentIds(attachIds);
                    }
                    long accountId = intent.getLongExtra("accountID", -1);
                    if (accountId != -1) {
                        ((CancelQueuedAttachmentRunnable) runnable).setAccountId(accountId);
                    }
                    long[] messageIds = intent.getLongArrayExtra("messageIdList");
                    if (messageIds != null && messageIds.length > 0) {
                        ((CancelQueuedAttachmentRunnable) runnable).setMessageIds(messageIds);
                    }
            } else if ("com.htc.android.mail.intent.action.ACTION_CHECK_DOWNLOAD_PROGRESS".equals(intent.getAction())) {
                runnable = new CheckDownloadProgressRunnable(AttachmentDownloadService.this);
            } else if ("com.htc.android.mail.intent.action.ACTION_STOP_DOWNLOAD_PROGRESS".equals(intent.getAction())) {
                // Values are taken as they are, with -1 for a missing id;
                // StopDownloadProgressRunnable suppresses the report if any id is not positive.
                long accountId = intent.getLongExtra(
                        "accountID", -1);
                long messageId = intent.getLongExtra(
                        "messageId", -1);
                long attachmentId = intent.getLongExtra(
                        "partId", -1);
                int flags = intent.getIntExtra("downloadFlags", 0);
                String requestIdentity = intent.getStringExtra("requestIdentity");

                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "    accountId : " + accountId);
                    Logger.d("AttachmentDownloadService", "    messageId : " + messageId);
                    Logger.d("AttachmentDownloadService", "    attachId  : " + attachmentId);
                    Logger.d("AttachmentDownloadService", "    flags     : " + flags);
                }
                runnable = new StopDownloadProgressRunnable(accountId, messageId,
                        attachmentId, flags, requestIdentity);
            } else if ("com.htc.android.mail.intent.action.ACTION_CHECK_FORWARD_STATUS".equals(intent.getAction())) {
                runnable = new CheckForwardStatusRunnable(AttachmentDownloadService.this);
                long accountId = intent.getLongExtra("accountID", -1);
                if (accountId != -1) {
                    ((CheckForwardStatusRunnable) runnable).setAccountId(accountId);
                }
            } else if ("com.htc.android.mail.intent.action.ACTION_STOP_SERVICE".equals(intent.getAction())) {
            }
        }

        return runnable;
    }

    /**
     * Posts up to three runnables in a fixed order: the reload of unfinished downloads when
     * needed, the action's work, and a stop check tied to this startId. Because they share one
     * handler thread, the stop check sees the queue after the action has been applied.
     * START_STICKY asks Android to recreate the service after it is killed, and the null intent of
     * that restart triggers the reload.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "onStartCommand>" + startId);
        }
        if (needLoadUndownloadComplete(intent)) {
          mHandler.post(new LoadUndownloadCompletedAttachmentRunnable( AttachmentDownloadService.this));
        }
        Runnable runnable = getRunnableByIntent(intent);
        if (runnable != null) {
             mHandler.post(runnable);
        }
        mHandler.post(new StopDownloadServiceRunnable(AttachmentDownloadService.this, startId));
        return START_STICKY;
    }

    /**
     * Sets up everything the intents rely on before the first onStartCommand: the application
     * context, the handler thread, the connectivity receiver, the DownloadSet's back references
     * and sInstance. Inline progress notifications still showing are cleared, since this instance
     * starts with an empty queue.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        HandlerThread handlerThread = new HandlerThread("addActionThread");
        handlerThread.start();

        if (mHandler == null) {
            mHandler = new Handler(handlerThread.getLooper());
        }

        mContext.registerReceiver(mConnectivityReceiver, new
        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mDownloadSet.setContext(mContext);
        mDownloadSet.setService(AttachmentDownloadService.this);
        mFirstStart = true;
        sInstance = this;

        // clear inline download progress notifications left over
        AttachmentNotification.clearAllProgressNotificationInLine(mContext);
    }

    /**
     * Queues auto downloads for new messages given by server uid. Unless ignoreSizeLimit is set,
     * the account must have auto download on and, when it is Wi-Fi-only, Wi-Fi must be connected;
     * ignoreSizeLimit skips these checks as well as the size cap. Matching rows are marked with
     * download flag 32 before the add intent is sent, and AddAttachmentsRunnable later selects
     * rows by that same value.
     */
    public static void addAutoDownloadAttachmentsToQueue(Context context,
            Account account, String[] serverMsgIds, boolean ignoreSizeLimit, int maxSize) {

        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "addAutoDowloadAttachmentsToQueue>");
        }
        if (context == null || account == null) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "has null parameters.");
            }
            return;
        }

        if (!ignoreSizeLimit) {
            if (!account.isAutoDownloadAttach()) {
                // Check if account auto download attachment is on.
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "account("
                            + account.getAccountId()
                            + ") doesn't enable auto download.");
                }
                return;
            }

            if (account.isAutoDownloadOnWifi()) {
                // check network
                if (!DeviceUtils.isWifiConnected(context)) {
                    if (MailSettings.debugLog) {
                        Logger.d("AttachmentDownloadService", "account("
                                + account.getAccountId()
                                + ") auto download NOT on WIFI.");
                    }
                    return;
                }
            }
        }

        if (serverMsgIds != null && serverMsgIds.length > 0) {

            // can't do auto download attachments without the granted
            // permission
            if (!EasSvcHelper.hasPermission(context)) {
                Logger.w("AttachmentDownloadService",
                        "No permission to do auto download attachment, skip");
                return;
            }

            // auto download attachments of account.
            String whereClause = buildAutoDownloadWhere(serverMsgIds, account.getAutoDownloadAttachLimit(), ignoreSizeLimit, maxSize);
            if (TextUtils.isEmpty(whereClause)) {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService", "can't fetch new mails.");
                }
                return;
            }
            long[] attachmentIds = Attachment.queryAttachmentIds(context,
                    whereClause, null, null);
            if (attachmentIds != null && attachmentIds.length > 0) {
                // add flags to attachment table, represent they are going to download.
                Attachment.addDownloadFlags(context, attachmentIds,
                        32);
                // start download service.
                startAutoDownloadService(context, attachmentIds, ignoreSizeLimit);
            } else {
                if (MailSettings.debugLog) {
                    Logger.d("AttachmentDownloadService",
                            "no attachments needed add to queue.");
                }
            }
        } else {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService",
                        "no new mails needed to do auto sync.");
            }
        }
    }

    /**
     * Builds a SQL selection over the attachment table, or returns null when no uids are given.
     * Each uid passes through DatabaseUtils.sqlEscapeString, which wraps it in single quotes and
     * doubles any quote inside. For example, uids a1 and b'2 become _uid IN ('a1', 'b''2').
     */
    private static String buildAutoDownloadWhere(String[] serverMsgIds, int autoDownloadAttachLimit, boolean ignoreSizeLimit, int maxSize) {
        String whereClause = null;

        if (serverMsgIds != null && serverMsgIds.length > 0) {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService",
                        "getAutoDownloadAttachmentWhereStatement>" + autoDownloadAttachLimit + ", " + ignoreSizeLimit + ", " + maxSize);
            }
            StringBuilder whereBuffer = new StringBuilder();
            // attachments with a file name but no file path yet,
            // excluding the EML content type
            whereBuffer.append("_filename<>'' AND (_filepath IS NULL OR _filepath = '') AND _contenttype<>")
                    .append(AttachmentType.EML);

            int msgIdsCount = serverMsgIds.length;

            // only attachments of the given server messages
            whereBuffer.append(" AND _message IN (SELECT _id FROM messages WHERE _uid IN (");

            String serverid = serverMsgIds[0];
            whereBuffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(serverid)));
            for (int i = 1; i < msgIdsCount; i++) {
                whereBuffer.append(", ");
                serverid = serverMsgIds[i];
                whereBuffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(serverid)));
            }
            whereBuffer.append("))");

            // autoDownloadAttachLimit is set to 0 if there is no auto download attachments limit
            // size
            if(!ignoreSizeLimit && (autoDownloadAttachLimit > 0)) {
                // A positive maxSize caps the account limit. A limit of 500000 with maxSize 200000
                // gives _filesize <= '200000'; a limit of 100000 stays 100000; maxSize 0 leaves
                // the limit as set.
                if (maxSize > 0 && autoDownloadAttachLimit > maxSize) {
                    autoDownloadAttachLimit = maxSize;
                }
                whereBuffer.append(" AND _filesize <= '").append(autoDownloadAttachLimit).append("'");
            }
            whereClause = whereBuffer.toString();
        }

        return whereClause;
    }

    /**
     * Shared by the auto-download path and flushRequeued. Real-time is always false, so these
     * entries become stop reports when there is no network.
     */
    private static void startAutoDownloadService(Context context,
            long[] attachmentIds, boolean ignoreSizeLimit) {
        if (MailSettings.debugLog) {
            Logger.d("AttachmentDownloadService", "startAutoDownloadService");
        }
        Intent intent = new Intent("com.htc.android.mail.intent.action.ACTION_ADD_ATTACHMENT");
        intent.setClassName("com.htc.android.mail",
                "com.htc.android.mail.mailservice.AttachmentDownloadService");
        intent.putExtra("partIdList", attachmentIds);
        intent.putExtra("downloadFlags",
                32);
        intent.putExtra("isRealTimeDownloadRequest", false);
        intent.putExtra("isIgnoreSizeLimitForDraft",
                ignoreSizeLimit);
        context.startService(intent);
    }

    /**
     * Runs on the handler thread for ACTION_ADD_ATTACHMENT. It needs a non-empty id list and
     * positive download flags, and it checks the queue limit. It then loads the matching
     * attachment rows with Attachment.getAttachments and passes them to onAttachmentsChanged with
     * the request's real-time flag.
     */
    private static class AddAttachmentsRunnable implements Runnable {

        long mAccountId;
        long mMessageId;
        long[] mAttachmentIds;
        int mFlags;
        boolean mRealTime = false;
        boolean mIgnoreSizeLimit = false;

        WeakReference<AttachmentDownloadService> mServiceRef;

        public AddAttachmentsRunnable(AttachmentDownloadService downloadService) {
            mServiceRef = new WeakReference<AttachmentDownloadService>(downloadService);
        }

        public void setIgnoreSizeLimit(boolean ignoreSizeLimit) {
            mIgnoreSizeLimit = ignoreSizeLimit;
        }

        public void setAccountId(long accountId) {
            mAccountId = accountId;
        }

        public void setMessageId(long messageId) {
            mMessageId = messageId;
        }

        public void setAttachmentIds(long[] attachmentIds) {
            mAttachmentIds = attachmentIds;
        }

        public void setFlags(int flags) {
            mFlags = flags;
        }

        public void setRealTime(boolean realTime) {
            mRealTime = realTime;
        }

        @Override
        public void run() {
            if (MailSettings.debugLog) {
                Logger.d("AttachmentDownloadService", "Run AddAttachmentsRunnable>");
            }
            if (mServiceRef != null) {
                AttachmentDownloadService downloadService = mServiceRef.get();
                if (downloadService != null) {

                    if (mAttachmentIds == null || mAttachmentIds.length <= 0) {
                        if (MailSettings.debugLog) {
                            Logger.d("AttachmentDownloadService", "    no attachIds, return.");
                        }
                        return;
                    }
                    if (mFlags <= 0) {
                        if (MailSettings.debugLog) {
                            Logger.d("AttachmentDownloadService", "    no flag, return.");
                        }
                        return;
                    }

                    if (!canQueue(downloadService)) {
                        if (MailSettings.debugLog) {
                            Logger.d("AttachmentDownloadService",
                                    "    can't add attachments to queue, return.");
                        }
                        return;
                    }
                    // query
                    ArrayList<Attachment> attachments =
                            Attachment.getAttachments(
                                    downloadService.getServiceContext(),
                                    new int[] {
                                            mFlags
                                    },
                                    mAttachmentIds,
                                    false,
                                    0,
                                    mIgnoreSizeLimit ? false: true,
                                    false);

                    if(attachments != null){
                        downloadService.onAttachmentsChanged(attachments, mRealTime);
                    }
                    else{
                        Logger.d("AttachmentDownloadService", "    attachment is null");
                    }
                }
            }
        }

        /**
         * Only requests whose flags include the TooLarge flag are limited. Example: 18 active plus
         * 3 new gives 21, which is over 20, so nothing is queued and listenerStub.onIdListUpdate
         * reports 1282 with the account, message and ids. 17 plus 3 gives exactly 20 and is
         * allowed.
         */
        private boolean canQueue(AttachmentDownloadService downloadService) {
            boolean canQueue = true;
            // user requests are refused once more than 20 would be active
            if (Attachment.hasTooLargeFlag(mFlags) &&
                    (downloadService.getQueueSize() + mAttachmentIds.length) > 20) {
                canQueue = false;

                ControllerBinder.listenerStub.onIdListUpdate(mAccountId, mMessageId, mAttachmentIds,
                        1282);
            }
            return canQueue;
        }
    };

    /**
     * Creates the DownloadCallback on first use only; the context passed on later calls is
     * ignored.
     */
    private IEmailServiceCallback getCallback(Context context) {
        if (mCallback == null) {
            mCallback = new DownloadCallback(context, this);
        }
        return mCallback;
    }

    /**
     * Builds a new ServiceProxy for ControllerService on each call, always with the same callback.
     */
    private IEmailService getController(Context context) {
        Intent i = new Intent(context, ControllerService.class);
        return new ServiceProxy(context, i, getCallback(context));
    }

    Notification.Builder getNotificationBuilder()
    {
        return mNotificationBuilder;
    }

    void setNotificationBuilder(Notification.Builder notifBuilder)
    {
        mNotificationBuilder = notifBuilder;
    }

    /**
     * Ignored when no live instance exists.
     */
    static public void updateNotificationBuilder(Notification.Builder notifBuilder)
    {
        AttachmentDownloadService service = sInstance;
        if ((null != service) && (false == service.mDestroyed)) {
            service.setNotificationBuilder(notifBuilder);
        }
    }

   /**
    * Null when no live instance exists or no builder was stored.
    */
   static public Notification.Builder currentNotificationBuilder()
   {
        AttachmentDownloadService service = sInstance;
        if ((null != service) && (false == service.mDestroyed)) {
            return service.getNotificationBuilder();
        }
        return null;
    }

    void mapAttachmentToMessage(long attachmentId, long messageId)
    {
        if (null != mMessageIdMap) {
            mMessageIdMap.put(attachmentId, messageId);
        }
    }

    long getMessageId(long attachmentId)
    {
        if ((null != mMessageIdMap) && (mMessageIdMap.containsKey(attachmentId))) {
            return mMessageIdMap.get(attachmentId);
        }
        return -1;
    }

    void removeMessageId(long attachmentId)
    {
        if (null != mMessageIdMap) {
            mMessageIdMap.remove(attachmentId);
        }
    }

     /**
      * The map belongs to the instance, so entries are lost when the service is destroyed; calls
      * made while no live instance exists are dropped.
      */
     static public void rememberMessageId(long attachmentId, long messageId)
    {
        AttachmentDownloadService service = sInstance;
        if ((null != service) && (false == service.mDestroyed)) {
            service.mapAttachmentToMessage(attachmentId, messageId);
        }
    }

     /**
      * Returns -1 both when no live instance exists and when the attachment id was never
      * remembered.
      */
     static public long lookupMessageId(long attachmentId)
    {
        AttachmentDownloadService service = sInstance;
        Long messageId;
        if ((null != service) && (false == service.mDestroyed)) {
            messageId = service.getMessageId(attachmentId);
            if (null != messageId) {
                return messageId;
            }
        }
        return -1;
    }

     static public void forgetMessageId(long attachmentId)
    {
        AttachmentDownloadService service = sInstance;
        if ((null != service) && (false == service.mDestroyed)) {
            service.removeMessageId(attachmentId);
        }
    }

    /**
     * Binding is not supported; clients use the static helpers, which reach the service through
     * start intents.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Marks the instance destroyed first, so callbacks and static helpers stop using it. It then
     * clears sInstance and quits the handler's looper, which discards runnables still waiting to
     * run. The controller callback and connectivity receiver are unregistered last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        kick();        // wake the download thread
        if(sInstance != null) {
            sInstance = null;
        }
        if (mHandler != null){
            mHandler.getLooper().quit();
        }
        unregisterCallback();
        mContext.unregisterReceiver(mConnectivityReceiver);
    }
}
