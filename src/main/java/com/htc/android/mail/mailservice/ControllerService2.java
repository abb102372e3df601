package com.htc.android.mail.mailservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AolSpamNotification;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.CertificateErrorNotification;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.NewMailNotification;
import com.htc.android.mail.Request;
import com.htc.android.mail.SendErrorNotification;
import com.htc.android.mail.SmtpAccountErrorNotifier;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.eassvc.pim.EASMoveItems;
import com.htc.android.mail.exception.BaseMailException;
import com.htc.android.mail.exception.GenericMailException;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.Server;
import com.htc.android.mail.server.ServerPool;
import com.htc.android.mail.util.ICaller;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The mail request engine behind ControllerService: ControllerBinder forwards every IEmailService
 * call here. A local change (move, delete, read, star, empty folder) is first applied to the store
 * on the local thread by RequestHandler, which then queues the request; every server operation
 * waits in the request queue for the worker thread, which runs it against the account's server
 * from ServerPool and reports to the clients through ControllerBinder's listener stub.
 *
 * Request.copy holds the command: 0 refresh, 1 check more, 2 move, 4 delete, 5 mark unread,
 * 6 mark read, 8 star, 10 empty folder, 11 delete on server, 12 sync pending changes, 13 fetch
 * mail again, 14 send the outbox, 15 server search, 16 manage folder, 110, 202 and 511 fetch the
 * rest of a mail. The names of the IEmailService calls differ from what they do; ServiceProxy's
 * task labels give the real operation, which is noted at each method here.
 */
public class ControllerService2 {
    static boolean debug = DebugFlags.debugLog;
    private static final String TAG = "EmailServiceController";
    /**
     * There is one instance per process, made by getInstance.
     */
    private static ControllerService2 instance = null;

    /** Worker operations, apart from Request.copy, since a caller may give any copy value. */
    private static final int OP_REFRESH = 1;
    /**
     * Each of these values picks a case in execute.
     */
    private static final int OP_SYNC_PENDING = 2;
    private static final int OP_GET_REMAINING = 3;
    private static final int OP_FETCH_ATTACHMENT = 4;
    private static final int OP_FETCH_MULTI_ATTACHMENTS = 5;
    private static final int OP_FETCH_AGAIN = 6;
    private static final int OP_SEND = 7;
    private static final int OP_SEARCH = 8;
    private static final int OP_MANAGE_FOLDER = 9;
    /** The matches one server search request stores. */
    static final int SEARCH_PAGE = 40;

    /**
     * Told when a request is cancelled, finished, or failed.
     */
    public interface RequestCallback {
        void onCancelled(boolean sync);
        void onFinished();
        void onError();
    }

    /**
     * Told when a request is cancelled, before it leaves the collections that hold it.
     */
    public interface RequestCancelListener {
        void onRequestCancelled(Request request);
    }

    /** A handler that ControllerCallbackTask runs with an id and a reference. */
    interface CallbackHandler {
        void handle(long id, WeakReference ref);
    }

    /** Run in this order by ControllerCallbackTask; a null one is skipped. */
    CallbackHandler firstHandler, secondHandler, thirdHandler;

    final Context context;
    final ContentResolver contentResolver;
    final RequestQueue requestQueue = new RequestQueue();
    final RequestTracker requestTracker = new RequestTracker();
    private final Handler localHandler;
    /**
     * volatile, because the binder threads read it in updateFlags while the worker sets and clears
     * it, without the queue's lock.
     */
    private volatile Job running = null;

    private ControllerService2(Context context) {
        // The application context is kept, since the singleton outlives any caller's context.
        this.context = context.getApplicationContext();
        this.contentResolver = this.context.getContentResolver();
        // Store changes run on this looper in posting order, apart from the server calls on the
        // worker.
        HandlerThread localThread = new HandlerThread("EmailServiceController.local");
        localThread.start();
        localHandler = new Handler(localThread.getLooper(), new RequestHandler(this));
        Thread worker = new Thread(new Worker(), "EmailServiceController.worker");
        // As a daemon, the worker thread never keeps the process's VM from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized ControllerService2 getInstance(Context context) {
        // Only the first call's context makes the instance; later calls' contexts are not used.
        if (instance == null) {
            instance = new ControllerService2(context);
        }
        return instance;
    }

    // ---- the IEmailService calls

    /** "checkRunningCommandStatus": tells for each command whether it is queued or running. */
    public void updateFlags(long accountId, int[] commands) {
        if (commands == null) {
            return;
        }
        for (int command : commands) {
            // A command is busy while it is queued, or while the worker runs it for that account.
            // Each command gets 1 or 0 through onItemState.
            boolean busy = requestQueue.hasRequest(accountId, command);
            Job job = running;
            if (job != null && job.request.getAccountId() == accountId && job.request.copy == command) {
                busy = true;
            }
            ControllerBinder.listenerStub.onItemState(accountId, command, busy ? 1 : 0);
        }
    }

    /** "removeRequestWithAccountId". */
    public void cancel(long accountId) {
        // -1 leaves command and mailbox open, so every queued request of the account is cancelled.
        requestQueue.cancelMatching(accountId, -1, -1L, null);
    }

    /** "removeRequestWithAccountIdAndCommand". */
    public void setStatus(long accountId, int command) {
        requestQueue.cancelMatching(accountId, command, -1L, null);
    }

    /** "removeRequestWithAccountIdAndMailboxId". */
    public void linkItems(long accountId, long mailboxId) {
        // The mailbox is the one in the request's "Mailbox" extra, so a queued request without one
        // never matches here.
        requestQueue.cancelMatching(accountId, -1, mailboxId, null);
    }

    /** "removeRequestWithRequest". */
    public void sendMessage(Request request, boolean active) {
        requestQueue.cancelMatching(-1L, -1, -1L, request);
    }

    /** "stopRequest": drops the queued requests made for this caller. */
    public void registerCallback(ICaller caller) {
        if (caller == null) {
            return;
        }
        // Only queued requests are cancelled. The one the worker is running and those on the local
        // thread go on.
        for (Job job : requestQueue.snapshot()) {
            ICaller owner = job.request.serviceBinder;
            // Binders are compared rather than the ICaller objects, since two proxies of one
            // remote caller share the same binder.
            if (owner != null && owner.asBinder() == caller.asBinder()) {
                job.request.cancelRequest();
            }
        }
    }

    /**
     * "refreshOrCheckMoreMail": copy 1 checks for older mail, anything else refreshes. With
     * cancelPrevious the queued requests of the same account and command are dropped first. A
     * refresh of a mailbox that is already queued is not queued twice.
     */
    public void sendRequest(Request request, boolean cancelPrevious) {
        if (cancelPrevious) {
            // Cancelled requests leave the queue at once. So with cancelPrevious, the check below
            // finds nothing and the new request is always queued.
            requestQueue.cancelMatching(request.getAccountId(), request.copy, -1L, null);
        }
        // This is -1 when the request has no "Mailbox"; then any queued request of the same
        // account and copy counts as a duplicate.
        long mailboxId = mailboxIdOf(request);
        if (!requestQueue.hasRequest(request.getAccountId(), request.copy, mailboxId)) {
            requestQueue.enqueue(new Job(OP_REFRESH, request));
        }
    }

    /** "setReadStatus": copy 5 marks unread, anything else read. */
    public void queueRequest(Request request) {
        // 5 or 6 reaches RequestHandler as the message's what, and RequestHandler queues the
        // server part afterwards.
        postLocal(request.copy == 5 ? 5 : 6, request);
    }

    /** "markStar". */
    public void cancelRequest(Request request) {
        postLocal(8, request);
    }

    /** "moveMail". */
    public void retryRequest(Request request) {
        postLocal(2, request);
    }

    /** "deleteMail". */
    public void startRequest(Request request) {
        postLocal(4, request);
    }

    /** "deleteMailOnServer" of a whole folder: empties the mailbox here and on the server. */
    public void moveItem(long accountId, long mailboxId) {
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        // An unknown account or mailbox queues nothing.
        Mailbox mailbox = account != null ? account.getMailboxById(mailboxId) : null;
        if (mailbox != null) {
            Request request = new Request();
            request.copy = 10;
            request.setAccountId(accountId);
            request.extras = new Bundle();
            request.extras.putParcelable("Mailbox", mailbox);
            postLocal(10, request);
        }
    }

    /** "deleteMailOnServer" of an account: sends the account's pending deletes to the server. */
    public void deleteItem(long accountId) {
        // Command 11 runs as a pending-changes sync.
        requestQueue.enqueue(new Job(OP_SYNC_PENDING, newRequest(accountId, 11)));
    }

    /** "fetchAttachment". */
    public void pauseRequest(Request request) {
        requestQueue.enqueue(new Job(OP_FETCH_ATTACHMENT, request));
    }

    /** "backgroundFetchAttachment". */
    public void moveItems(long accountId, long messageId, long[] partIds) {
        AttachmentDownloadService.addUserRequestAttachmentsToQueue(context, accountId, messageId, partIds);
    }

    /** "cancelBackgroundAttachment". */
    public void deleteItems(long[] partIds) {
        AttachmentDownloadService.cancelQueuedAttachmentList(context, partIds);
    }

    /** "fetchMultiAttachments". */
    public void resumeRequest(Request request) {
        requestQueue.enqueue(new Job(OP_FETCH_MULTI_ATTACHMENTS, request));
    }

    /** "serverSearch". */
    public void syncRequest(Request request) {
        requestQueue.enqueue(new Job(OP_SEARCH, request));
    }

    /** "manageFolder". */
    public void fetchRequest(Request request) {
        requestQueue.enqueue(new Job(OP_MANAGE_FOLDER, request));
    }

    /** "syncPendingRequest". */
    public void markRead(long accountId) {
        // Command 12 runs as a pending-changes sync.
        requestQueue.enqueue(new Job(OP_SYNC_PENDING, newRequest(accountId, 12)));
    }

    /** "getRemaining". */
    public void downloadRequest(Request request) {
        requestQueue.enqueue(new Job(OP_GET_REMAINING, request));
    }

    /** "fetchMailAgain". */
    public void copyItem(long accountId, long messageId) {
        Request request = newRequest(accountId, 13);
        request.extras.putLong("messageId", messageId);
        requestQueue.enqueue(new Job(OP_FETCH_AGAIN, request));
    }

    /** "isNeedToFetch": true while the mail's body is not downloaded. */
    public boolean hasItem(long messageId) {
        // Returns false both for a downloaded mail and for a mail with no row.
        return lookupIds(new long[] { messageId }).length > 0;
    }

    /** "checkNeedToFetch": the given mails whose bodies are not downloaded. */
    public long[] lookupIds(long[] messageIds) {
        ArrayList<Long> result = new ArrayList<Long>();
        if (messageIds != null && messageIds.length > 0) {
            // There is one placeholder per id: ids {7, 9} give "_done != 1 AND _id IN (?,?)". Null
            // or empty input skips the query and gives an empty array.
            StringBuilder where = new StringBuilder("_done != 1 AND _id IN (");
            String[] args = new String[messageIds.length];
            for (int i = 0; i < messageIds.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(messageIds[i]);
            }
            where.append(')');
            Cursor c = contentResolver.query(MailProviderContract.messages, new String[] { "_id" },
                    where.toString(), args, null);
            if (c != null) {
                try {
                    // Ids come back in cursor order, not input order, and an id given twice comes
                    // back once.
                    while (c.moveToNext()) {
                        result.add(c.getLong(0));
                    }
                } finally {
                    c.close();
                }
            }
        }
        long[] ids = new long[result.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = result.get(i);
        }
        return ids;
    }

    /**
     * "sendMail": gives the mail retryCount tries and sends the account's outbox, this mail
     * included.
     */
    public void setState(long accountId, long messageId, int retryCount) {
        ContentValues values = new ContentValues();
        // The count is written before the send is queued, so loseTry counts down from this value.
        values.put("_retryCount", retryCount);
        contentResolver.update(MailProviderContract.messages, values, "_id = ?",
                new String[] { String.valueOf(messageId) });
        requestQueue.enqueue(new Job(OP_SEND, newRequest(accountId, 14)));
    }

    /** "getEasEventCallback": Exchange events reach the clients through EASAppSvc, not from here. */
    public EASEventCallback getPimService(long accountId) {
        // Always returns null.
        return null;
    }

    /**
     * Sends the account's outbox, a held forward included, once the forward's attachments are
     * downloaded: on the controller's thread, after the download's report that calls this is over.
     */
    public void sendMailNow(long accountId, long messageId, String email) {
        if (debug) {
            // The address reaches the log only through Account.scrambleString.
            Logger.debug(TAG, "sendMailNow> " + accountId + ", " + messageId + ", " + Account.scrambleString(email));
        }
        requestQueue.enqueue(new Job(OP_SEND, newRequest(accountId, 14)));
    }

    // ---- the local thread

    private void postLocal(int what, Request request) {
        // The request is tracked before posting, so it counts as pending before the local thread
        // can finish it.
        requestTracker.add(request);
        localHandler.obtainMessage(what, request).sendToTarget();
    }

    /**
     * The combined-account folder of a folder type (inbox, drafts, sent, outbox, trash); -1 for other types.
     */
    long getCombinedMailboxId(int mailboxType) {
        return Mailbox.getCombinedMailboxId(mailboxType);
    }

    void notifyMailboxChange(long accountId, long mailboxId, String path) {
        Uri uri = path != null ? MailUtils.getMailboxUriWithPath(accountId, mailboxId, path)
                : MailUtils.getMailboxUri(accountId, mailboxId);
        // With syncToNetwork false, observers are told but no sync adapter is asked to sync.
        contentResolver.notifyChange(uri, null, false);
    }

    /**
     * A change in the inbox changes the unread count the launcher shows.
     */
    void updateUnreadCount(Account account, long mailboxId) {
        Mailbox inbox = account.getInboxMailbox();
        // Only a change in the account's own inbox starts the count update.
        if (inbox != null && inbox.getMailboxId() == mailboxId) {
            Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.ACTION_UPDATE_BI_MAIL_COUNT");
            intent.setClass(context, MailIntentService.class);
            context.startService(intent);
        }
    }

    // ---- the worker

    private final class Worker implements Runnable {
        @Override
        public void run() {
            while (true) {
                Job job;
                try {
                    // Blocks until a job arrives; an interrupt ends the worker.
                    job = requestQueue.take();
                } catch (InterruptedException e) {
                    return;
                }
                // running is set only while execute runs, so updateFlags sees a job as running for
                // just that time.
                running = job;
                try {
                    execute(job);
                } catch (RuntimeException e) {
                    // A RuntimeException fails only this request, and the worker goes on with the
                    // next one.
                    Logger.error(TAG, "request failed: " + job.request.copy, e);
                    job.request.notifyError();
                } finally {
                    running = null;
                }
                // This is checked after every job, and the service is asked to stop once nothing
                // is waiting.
                if (requestQueue.isEmpty()) {
                    ControllerService.stopServiceIfIdle();
                }
            }
        }
    }

    private void execute(Job job) {
        Request request = job.request;
        // A cancelled, unwanted or account-less request returns before request.finish(), with no
        // callback.
        if (request.cancelled || !isWanted(request)) {
            return;
        }
        Account account = request.getAccount(context);
        if (account == null) {
            return;
        }
        switch (job.op) {
            case OP_REFRESH: {
                // onComplete goes out before the sync, and onItemFlag with the sync's status after
                // it. Copy 1 checks for older mail. The sync runs as foreground, so no certificate
                // notification shows.
                ControllerBinder.listenerStub.onComplete(account.getAccountId());
                Mailbox mailbox = request.extras != null ? (Mailbox) request.extras.getParcelable("Mailbox") : null;
                int status = syncMailbox(account, mailbox, request.copy == 1, false);
                ControllerBinder.listenerStub.onItemFlag(account.getAccountId(), status, null, false);
                break;
            }
            case OP_SYNC_PENDING:
                syncPending(account, request);
                break;
            case OP_GET_REMAINING: {
                int status = fetchRest(account, request);
                // Here and below, extras must be non-null. A null one throws, and the worker turns
                // that into notifyError.
                ControllerBinder.listenerStub.onItemText(request.extras.getLong("messageId"), status, null);
                break;
            }
            case OP_FETCH_ATTACHMENT: {
                long messageId = request.extras.getLong("messageId");
                long partId = request.extras.getLong("partId");
                // onTripleUpdated goes out before the download. onTripleDetail goes out after it,
                // with its status, the request's downloadFlags and its requestId.
                ControllerBinder.listenerStub.onTripleUpdated(account.getAccountId(), messageId, partId);
                int status = fetchRest(account, request);
                ControllerBinder.listenerStub.onTripleDetail(account.getAccountId(), messageId, partId,
                        request.extras.getInt("downloadFlags"), status, request.requestId);
                break;
            }
            case OP_FETCH_MULTI_ATTACHMENTS: {
                MailMessage message = request.extras.getParcelable("MailMessage");
                int status = runOnReceiveServer(account, new FetchMultiAttachments(mailboxOf(account, request), message,
                        request.extras.getBoolean("downloadImages", true)));
                ControllerBinder.listenerStub.onProgress(message != null ? message.id : -1L, status);
                break;
            }
            case OP_FETCH_AGAIN: {
                long messageId = request.extras.getLong("messageId");
                // The status is 256, with no server call, when the mail row is gone.
                MailMessage message = MailMessage.getMessageById(context, messageId);
                // getMessageById keeps the mail's uid in subject.
                int status = message == null ? 256
                        : runOnReceiveServer(account, new FetchAgain(message.getMailbox(account), message.subject, messageId));
                ControllerBinder.listenerStub.onProgress(messageId, status);
                break;
            }
            case OP_SEND:
                // The whole outbox is sent on this thread, so later jobs wait for it.
                new SendAllMailTask(this, account).run();
                break;
            case OP_SEARCH: {
                // a first search drops the results of the one before
                Mailbox results = account.getContactsMailbox();
                if (request.extras.getBoolean("firstSearchOnServer") && results != null) {
                    contentResolver.delete(MailProviderContract.messages, "_mailboxId = ?",
                            new String[] { String.valueOf(results.getMailboxId()) });
                }
                // The matches are stored in the mailbox getContactsMailbox returns, at most
                // SEARCH_PAGE per request.
                Search search = new Search(account.getMailboxById(request.extras.getLong("mailBoxId")), results,
                        request.extras.getString("searchFilter"));
                // The status is 0x0400, with no server call, when either mailbox is missing;
                // counts then stay {0, 0}.
                int status = results == null || search.mailbox == null ? 0x0400 : runOnReceiveServer(account, search);
                if (results != null) {
                    // The results mailbox is notified even after a failed search, since the delete
                    // above may have changed it.
                    notifyMailboxChange(account.getAccountId(), results.getMailboxId(), null);
                }
                ControllerBinder.listenerStub.onItemCount(account.getAccountId(), status, search.counts[0], search.counts[1]);
                break;
            }
            case OP_MANAGE_FOLDER: {
                int status = runOnReceiveServer(account, new ManageFolder(request.extras));
                // The folder id is "mailBoxId", else "parentMailBoxId", else 0, which is
                // Bundle.getLong's default.
                ControllerBinder.listenerStub.onItemInfo(account.getAccountId(), status,
                        request.extras.getLong("mailBoxId", request.extras.getLong("parentMailBoxId")),
                        request.extras.getString("Action"));
                break;
            }
        }
        request.finish();
    }

    /**
     * A request whose caller has gone, or has set its flag to say so, is not run.
     */
    private static boolean isWanted(Request request) {
        // A request with no caller binder is always run.
        if (request.serviceBinder == null) {
            return true;
        }
        try {
            // isEnabled true means the caller wants the request dropped. A dead caller, signalled
            // by RemoteException, drops it too.
            return !request.serviceBinder.isEnabled();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Refreshes the mailbox, or the inbox when none is given, and shows the new mail. Returns 0,
     * or the status code of the failure.
     */
    int syncMailbox(Account account, Mailbox mailbox, boolean checkMore, boolean background) {
        // Without a mailbox, the inbox is synced.
        if (mailbox == null) {
            mailbox = account.getInboxMailbox();
        }
        if (debug) {
            Logger.debug(TAG, "syncMailbox> " + account.getAccountId() + ", more: " + checkMore + ", background: " + background);
        }
        ServerPool pool = ServerPool.getInstance(context);
        Server server = pool.getReceiveServer(context, account);
        if (server == null) {
            // Returns 0x0400 when the pool has no receive server for the account.
            return 0x0400;
        }
        try {
            int newMail = 0;
            // Only refresh returns new mail; checkMore leaves newMail at 0.
            if (checkMore) {
                server.checkMore(mailbox);
            } else {
                newMail = server.refresh(mailbox);
            }
            Server.SyncResult[] results = server.getSyncResults();
            // A server that keeps no SyncResult (IMAP) tells its new unread mails by refresh's return.
            if ((results == null || results.length == 0) && newMail > 0) {
                NewMailNotification.showNotificationInLine(context, account.getAccountId(), newMail, -1);
            }
            if (results != null) {
                for (Server.SyncResult result : results) {
                    // A result whose accountId is 0 or less falls back to this account.
                    if (result != null && result.newMailCount > 0) {
                        NewMailNotification.showNotificationInLine(context,
                                result.accountId > 0 ? result.accountId : account.getAccountId(),
                                result.newMailCount, result.firstMessageId);
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            Logger.error(TAG, "sync failed", e);
            // The servers refuse an untrusted certificate with a CertificateException, or an
            // SSLException caused by one; a background sync shows it as a notification.
            if (background && (e instanceof CertificateException || e.getCause() instanceof CertificateException)) {
                CertificateErrorNotification.notifyCertificateError(context, account.getAccountId());
            }
            return statusOf(e);
        } finally {
            // The server goes back to the pool on every path.
            pool.releaseReceiveServer(context, account, server);
        }
    }

    /**
     * Maps a failure to the status code the clients show: a mail exception brings its own code;
     * 514 a timeout, 515 no connection, 516 any other I/O error, 0x0400 anything else.
     */
    static int statusOf(Exception e) {
        // The order matters. SocketTimeoutException, UnknownHostException and ConnectException are
        // all IOExceptions, so they must be tested before the general 516.
        if (e instanceof BaseMailException) {
            return ((BaseMailException) e).getErrorCode();
        } else if (e instanceof SocketTimeoutException) {
            return 514;
        } else if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return 515;
        } else if (e instanceof IOException) {
            return 516;
        }
        return 0x0400;
    }

    private void syncPending(Account account, Request request) {
        if (account.getProtocol() == 4) {
            // Exchange keeps its own track of local changes; only a move is handed over.
            EASMoveItems moveItems = request.extras != null
                    ? (EASMoveItems) request.extras.getParcelable("EASMoveItems") : null;
            // Any other command, 11 and 12 included, does nothing for Exchange.
            if (request.copy == 2 && moveItems != null) {
                new ExchangeServiceProxy(context).moveItems(account.getAccountId(), moveItems);
            }
            return;
        }
        runOnReceiveServer(account, new SyncPending());
    }

    /**
     * Fetches the rest of a mail, or one part of it: by part on IMAP and Exchange, the whole
     * message by uid on POP3.
     */
    private int fetchRest(Account account, Request request) {
        Bundle extras = request.extras;
        Mailbox mailbox = mailboxOf(account, request);
        // "uidList" present means a whole-message fetch; without it, the part keys in extras are
        // used.
        if (extras.containsKey("uidList")) {
            return runOnReceiveServer(account, new FetchAll(mailbox, extras.getString("uidList"), extras.getInt("totalSize")));
        }
        return runOnReceiveServer(account, new FetchPart(mailbox, extras));
    }

    private Mailbox mailboxOf(Account account, Request request) {
        // The "Mailbox" parcel wins over "mailboxId"; the result is null when neither is there.
        Mailbox mailbox = request.extras.getParcelable("Mailbox");
        if (mailbox == null && request.extras.containsKey("mailboxId")) {
            mailbox = account.getMailboxById(request.extras.getLong("mailboxId"));
        }
        return mailbox;
    }

    /** One server call, run by runOnReceiveServer. */
    private interface ServerCall {
        void run(Server server) throws Exception;
    }

    private int runOnReceiveServer(Account account, ServerCall call) {
        ServerPool pool = ServerPool.getInstance(context);
        Server server = pool.getReceiveServer(context, account);
        // Returns 0 on success and the failure's status otherwise, or 0x0400 when there is no
        // server.
        if (server == null) {
            return 0x0400;
        }
        try {
            call.run(server);
            return 0;
        } catch (Exception e) {
            Logger.error(TAG, "server call failed", e);
            return statusOf(e);
        } finally {
            pool.releaseReceiveServer(context, account, server);
        }
    }

    private static final class SyncPending implements ServerCall {
        @Override
        public void run(Server server) throws Exception {
            server.syncPendingRequests();
        }
    }

    private static final class Search implements ServerCall {
        final Mailbox mailbox;
        final Mailbox results;
        final String key;
        /** The matches on the server, and those not stored yet. */
        int[] counts = new int[2];

        Search(Mailbox mailbox, Mailbox results, String key) {
            this.mailbox = mailbox;
            this.results = results;
            this.key = key;
        }

        @Override
        public void run(Server server) throws Exception {
            // The server's array replaces the {0, 0} default only when the call returns.
            counts = server.searchMail(mailbox, results, key, SEARCH_PAGE);
        }
    }

    private static final class ManageFolder implements ServerCall {
        final Bundle extras;

        ManageFolder(Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void run(Server server) throws Exception {
            server.manageFolder(extras);
        }
    }

    private static final class FetchAll implements ServerCall {
        final Mailbox mailbox;
        final String uid;
        final int size;

        FetchAll(Mailbox mailbox, String uid, int size) {
            this.mailbox = mailbox;
            this.uid = uid;
            this.size = size;
        }

        @Override
        public void run(Server server) throws Exception {
            server.fetchAll(mailbox, uid, size);
        }
    }

    private static final class FetchPart implements ServerCall {
        final Mailbox mailbox;
        final Bundle extras;

        FetchPart(Mailbox mailbox, Bundle extras) {
            this.mailbox = mailbox;
            this.extras = extras;
        }

        @Override
        public void run(Server server) throws Exception {
            server.fetchPartByUid(mailbox, extras.getString("uid"), extras.getLong("messageId"),
                    extras.getLong("partId"), extras.getString("index"), extras.getString("encode"),
                    extras.getString("charset"), extras.getString("mimeType"), extras.getBoolean("saveAsFile"));
        }
    }

    private static final class FetchMultiAttachments implements ServerCall {
        final Mailbox mailbox;
        final MailMessage message;
        final boolean downloadImages;

        FetchMultiAttachments(Mailbox mailbox, MailMessage message, boolean downloadImages) {
            this.mailbox = mailbox;
            this.message = message;
            this.downloadImages = downloadImages;
        }

        @Override
        public void run(Server server) throws Exception {
            server.fetchMultiAttachments(mailbox, message, downloadImages);
        }
    }

    private static final class FetchAgain implements ServerCall {
        final Mailbox mailbox;
        final String uid;
        final long messageId;

        FetchAgain(Mailbox mailbox, String uid, long messageId) {
            this.mailbox = mailbox;
            this.uid = uid;
            this.messageId = messageId;
        }

        @Override
        public void run(Server server) throws Exception {
            server.fetchMailAgain(mailbox, uid, messageId, 0);
        }
    }

    // ---- sending

    /**
     * Sends one outbox mail through the account's send server, or an Exchange account's through
     * the Exchange service. A sent mail moves to the Sent folder, or is removed when the account
     * has none; a failed one loses a try, and when none is left the send error notification
     * shows; a refused login shows the SMTP account error.
     */
    void sendMail(MailMessage message) {
        Account account = AccountPool.AccountLookup.getAccountById(context, message.accountId);
        Bundle mail = loadOutgoingMail(message.id);
        // A missing account or mail row sends nothing and costs no try.
        if (account == null || mail == null) {
            return;
        }
        if (account.getProtocol() == 4) {
            // Exchange sends with ActiveSync SendMail ("sendMail"); the service deletes the sent
            // mail, which the server keeps in its Sent Items.
            if (new ExchangeServiceProxy(context).sendMail(account.getAccountId(), message.id) == 1) {
                // Success is reported with mailbox -1, since the mail leaves the store instead of
                // moving.
                ControllerBinder.listenerStub.onPairTextSize(account.getAccountId(), -1L, null, message.id);
            } else if (loseTry(message.id) == 0) {
                SendErrorNotification.showSendErrorService(context, account.getAccountId());
            }
            return;
        }
        ServerPool pool = ServerPool.getInstance(context);
        Server server = pool.getSendServer(context, account);
        try {
            server.send(mail);
        } catch (Exception e) {
            Logger.error(TAG, "send failed: " + message.id, e);
            if (statusOf(e) == 0x0106) {
                // the server refused the account's login: the outgoing settings need a fix
                SmtpAccountErrorNotifier.requestNotificationService(context, account.getAccountId());
            } else if (e instanceof GenericMailException) {
                // SmtpServer's name for a reply that points at AOL's spam challenge page
                new AolSpamNotification(context).showNotification(account.getAccountId(), 0);
            }
            // Every failed send costs a try, whatever the cause. The error notification shows once
            // no try is left.
            if (loseTry(message.id) == 0) {
                SendErrorNotification.showSendErrorService(context, account.getAccountId());
            }
            // The return skips the Sent move, while the finally block still releases the server.
            return;
        } finally {
            pool.releaseSendServer(context, account, server);
        }
        Mailbox sent = account.getSentMailbox();
        if (sent != null) {
            ContentValues values = new ContentValues();
            values.put("_mailboxId", sent.getMailboxId());
            // A sent mail is marked read as it moves.
            values.put("_read", 1);
            contentResolver.update(MailProviderContract.messages, values, "_id = ?",
                    new String[] { String.valueOf(message.id) });
        } else {
            contentResolver.delete(MailProviderContract.messages, "_id = ?",
                    new String[] { String.valueOf(message.id) });
        }
        // The listeners get the Sent folder's id, or -1 when the mail was deleted.
        ControllerBinder.listenerStub.onPairTextSize(account.getAccountId(), sent != null ? sent.getMailboxId() : -1L,
                null, message.id);
    }

    /** Returns the tries left, or -1 when the mail is gone. */
    private int loseTry(long messageId) {
        String[] args = new String[] { String.valueOf(messageId) };
        Cursor c = contentResolver.query(MailProviderContract.messages, new String[] { "_retryCount" },
                "_id = ?", args, null);
        int left = -1;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Example: 3 tries left become 2. At 0 the count stays 0, so every further
                    // failure reports 0 again.
                    left = Math.max(0, c.getInt(0) - 1);
                }
            } finally {
                c.close();
            }
        }
        // A missing row (-1) is not written.
        if (left >= 0) {
            ContentValues values = new ContentValues();
            values.put("_retryCount", left);
            contentResolver.update(MailProviderContract.messages, values, "_id = ?", args);
        }
        return left;
    }

    /**
     * The mail as the send servers read it: headers from the message row, bodies and files from
     * its parts. Returns null when the mail is gone.
     */
    Bundle loadOutgoingMail(long messageId) {
        String[] args = new String[] { String.valueOf(messageId) };
        Bundle mail = null;
        Cursor c = contentResolver.query(MailProviderContract.messages, new String[] { "_to", "_cc", "_bcc",
                "_subject", "_importance", "_smartCommand", "_refMsgId" }, "_id = ?", args, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mail = new Bundle();
                    mail.putLong("id", messageId);
                    mail.putString("to", c.getString(0));
                    mail.putString("cc", c.getString(1));
                    mail.putString("bcc", c.getString(2));
                    mail.putString("subject", c.getString(3));
                    // A null importance is sent as 1.
                    mail.putInt("importance", c.isNull(4) ? 1 : c.getInt(4));
                    mail.putLong("smartCommand", c.getLong(5));
                    mail.putLong("refMsgId", c.getLong(6));
                }
            } finally {
                c.close();
            }
        }
        if (mail == null) {
            return null;
        }
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        ArrayList<Attachment> related = new ArrayList<Attachment>();
        // Parts are read in _id order, so when there are several bodies of one kind, the last one
        // wins.
        c = contentResolver.query(MailProviderContract.parts, new String[] { "_mimetype", "_text", "_filepath",
                "_filename", "_cid" }, "_message = ?", args, "_id");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String mimeType = c.getString(0);
                    String path = c.getString(2);
                    // A part without a file path is a body: text/html is the HTML body and any
                    // other type the plain one. A file part with a _cid is inline and goes to
                    // related; otherwise it is an attachment.
                    if (path == null && "text/html".equalsIgnoreCase(mimeType)) {
                        mail.putString("htmlBody", c.getString(1));
                    } else if (path == null) {
                        mail.putString("plainBody", c.getString(1));
                    } else {
                        Attachment attachment = new Attachment();
                        attachment.mimeType = mimeType;
                        attachment.filePath = path;
                        attachment.fileName = c.getString(3);
                        attachment.contentLocation = c.getString(4);
                        (attachment.contentLocation != null ? related : attachments).add(attachment);
                    }
                }
            } finally {
                c.close();
            }
        }
        // Both lists are always put, empty when the mail has no files.
        mail.putSerializable("attachment", attachments);
        mail.putSerializable("related", related);
        return mail;
    }

    private static long mailboxIdOf(Request request) {
        Mailbox mailbox = request.extras != null ? (Mailbox) request.extras.getParcelable("Mailbox") : null;
        // Returns -1 when there is no "Mailbox" extra.
        return mailbox != null ? mailbox.getMailboxId() : -1L;
    }

    private static Request newRequest(long accountId, int command) {
        Request request = new Request();
        request.copy = command;
        request.setAccountId(accountId);
        // extras is never null on these requests, so callers can put into it at once.
        request.extras = new Bundle();
        return request;
    }

    // ---- queue and tracker

    /** A request with the worker operation that runs it. */
    static final class Job {
        final int op;
        final Request request;

        Job(int op, Request request) {
            this.op = op;
            this.request = request;
        }
    }

    /**
     * The requests waiting for the worker, urgent ones first, then by priority, then in arrival
     * order. A request removes itself from here when it is cancelled.
     */
    final class RequestQueue extends AbstractCollection<Request> {
        /**
         * Kept sorted by rank, highest first.
         */
        private final LinkedList<Job> jobs = new LinkedList<Job>();

        /** A request that the local thread has applied goes on to the server. */
        void enqueue(Request request) {
            // Such a request runs as a pending-changes sync.
            enqueue(new Job(OP_SYNC_PENDING, request));
        }

        void enqueue(Job job) {
            // Outside the queue's lock: a cancelled request takes its own lock, then this one.
            job.request.addCollection(this);
            synchronized (this) {
                // The job is inserted before the first job of lower rank, after all jobs of equal
                // rank. With ranks [5, 5, 2], a new 5 goes to index 2, so equal ranks run in
                // arrival order.
                int index = 0;
                for (Job queued : jobs) {
                    if (rank(job.request) > rank(queued.request)) {
                        break;
                    }
                    index++;
                }
                jobs.add(index, job);
                notifyAll();
            }
            // This runs outside the lock, once the job can be taken.
            ControllerService.startServiceIfStopped();
        }

        private long rank(Request request) {
            // urgent adds 1 << 32 (4294967296), so an urgent request goes before every non-urgent
            // one whose priority is below that.
            return (request.urgent ? 1L << 32 : 0L) + request.priority;
        }

        synchronized Job take() throws InterruptedException {
            // Waits for the notifyAll in enqueue.
            while (jobs.isEmpty()) {
                wait();
            }
            return jobs.removeFirst();
        }

        synchronized boolean hasRequest(long accountId, int command) {
            return hasRequest(accountId, command, -1L);
        }

        /** A mailbox id of -1 matches any mailbox. */
        synchronized boolean hasRequest(long accountId, int command, long mailboxId) {
            for (Job job : jobs) {
                if (matches(job.request, accountId, command, mailboxId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Cancels the queued requests that match: -1 matches any account, command or mailbox; a
         * given request matches only itself.
         */
        void cancelMatching(long accountId, int command, long mailboxId, Request request) {
            // This loops over a snapshot because cancelRequest removes the request from this queue
            // through remove, which would change jobs under the loop. The cancelling also happens
            // outside the lock, as the note in enqueue requires.
            for (Job job : snapshot()) {
                if (request != null ? job.request.equals(request) : matches(job.request, accountId, command, mailboxId)) {
                    job.request.cancelRequest();
                }
            }
        }

        private boolean matches(Request queued, long accountId, int command, long mailboxId) {
            return (accountId == -1L || queued.getAccountId() == accountId)
                    && (command == -1 || queued.copy == command)
                    && (mailboxId == -1L || mailboxIdOf(queued) == mailboxId);
        }

        synchronized ArrayList<Job> snapshot() {
            return new ArrayList<Job>(jobs);
        }

        @Override
        public synchronized boolean remove(Object o) {
            // Only the first job whose request equals o is removed.
            for (Iterator<Job> it = jobs.iterator(); it.hasNext();) {
                if (it.next().request.equals(o)) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized Iterator<Request> iterator() {
            // Returns a copy: iteration holds no lock, and removing through the iterator leaves
            // the queue unchanged.
            ArrayList<Request> requests = new ArrayList<Request>();
            for (Job job : jobs) {
                requests.add(job.request);
            }
            return requests.iterator();
        }

        @Override
        public synchronized int size() {
            return jobs.size();
        }
    }

    /**
     * The requests that the local thread has not finished yet.
     */
    static final class RequestTracker {
        /**
         * Being a set, it holds a request added twice only once, and one markDone removes it.
         */
        private final HashSet<Request> pending = new HashSet<Request>();

        synchronized void add(Request request) {
            pending.add(request);
        }

        synchronized void markDone(Request request) {
            pending.remove(request);
        }
    }
}
