/*
 * Routes mail operations from UI code to a mail service reached through IEmailService, and relays
 * the service's callbacks back to UI handlers. RequestController is a lazily created, process-wide
 * instance. Each outgoing call builds a fresh ServiceProxy bound to ControllerService and carrying
 * one shared ControllerCallback; RemoteExceptions are printed and swallowed. Read, star, move and
 * delete requests first record pending marks in MailServiceBase.pendingChanges, then notify local
 * handlers and broadcast through ControllerBinder, and only then hand the request to the service.
 * AccountChecker probes send and receive servers and can be stopped from another thread, while
 * StatusFlags keeps per-key int status values.
 */
package com.htc.android.mail;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailFailureException;
import com.htc.android.mail.exception.MailGeneralException;
import com.htc.android.mail.exception.MailParseException;
import com.htc.android.mail.exception.MailRequestException;
import com.htc.android.mail.exception.MailSyncException;
import com.htc.android.mail.mailservice.ControllerBinder;
import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.mailservice.IEmailService;
import com.htc.android.mail.mailservice.IEmailServiceCallback;
import com.htc.android.mail.mailservice.ServiceProxy;
import com.htc.android.mail.server.Server;
import com.htc.android.mail.server.ServerPool;
import com.htc.android.mail.util.ICaller;
import com.htc.android.mail.util.ReadScreenUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements the MailServiceBase operations. Most bodies either forward to one IEmailService
 * method, whose name often differs from the overriding method's name, or fan a notice out to the
 * registered handlers.
 */
public class RequestController extends MailServiceBase
{
    /**
     * Created on the first getInstance call and kept for the life of the process; contexts passed
     * to later getInstance calls are ignored.
     */
    private static RequestController instance = null;

    /**
     * Application context set by initContext; every account lookup and every service proxy in the
     * controller uses it.
     */
    private Context context;

    /**
     * Read from DebugFlags.debugLog once, when the class initializes; several methods below read
     * DebugFlags.debugLog directly instead.
     */
    private static boolean debugEnabled = DebugFlags.debugLog;

    /**
     * Registered UI handlers, each of which must be a MailRequestHandler because every notify loop
     * casts to it. Weak references let a handler's owner be collected without unregistering.
     * Vector's own locking makes single add, remove and toArray calls atomic, and the loops work
     * on a toArray snapshot, so registering or removing during a notice leaves the loop in
     * progress unaffected.
     */
    private Vector<WeakReference<Handler>> handlers = new Vector<WeakReference<Handler>>();

    /**
     * Per-key status values; every access below goes through a block synchronized on this object.
     */
    private RequestController.StatusFlags statusFlags = new RequestController.StatusFlags();

    /**
     * Cached answer of ControllerCallback.isBusy; stays false until that method finds this
     * process's pid in the running-process list under a name with no colon.
     */
    private boolean isMainProcess = false;

    /**
     * Guards the context assignment in initContext.
     */
    private Object lock = new Object();

    /**
     * Tests whether an account's send or receive server accepts a connection. stopCheck, called
     * from another thread, aborts a check in progress by disconnecting the server that the check
     * holds in the shared field.
     */
    public static class AccountChecker
    {
        private Context context;

        /**
         * Serializes stopCheck against the cleanup in the check loops' finally blocks, so the held
         * server is handled by exactly one of them: disconnected by stopCheck, or closed and
         * released by the loop.
         */
        private Object checkLock = new Object();

        /**
         * Server held by the running check, and null when none is held. The check loops set it;
         * whichever of stopCheck or the finally block handles it first clears it.
         */
        private Server server = null;

        /**
         * Set only by stopCheck, and only while a server is held. It tells the running loop to
         * swallow the failure that follows the disconnect and return false, and it is reset to
         * false when a loop exits without returning or throwing.
         */
        private boolean stopRequested = false;

        public AccountChecker(Context context)
        {
            this.context = context;
        }

        /**
         * With no server held, this call does nothing and sets no flag, so a stop issued before a
         * check starts or after it finishes has no effect on the next check.
         */
        public void stopCheck()
        {
            synchronized (this.checkLock)
            {
                if (this.server != null)
                {
                    this.stopRequested = true;

                    // If the disconnect makes the running checkConnection throw, the loop sees
                    // stopRequested and drops that exception instead of rethrowing it.
                    this.server.disconnect();

                    this.server.status = 0;
                    // Clearing the field under checkLock tells the loop's finally block that this
                    // server has already been handled here, so the loop will neither close it nor
                    // release it to the pool.
                    this.server = null;
                }
            }
        }

        /**
         * Runs the outgoing check with retries enabled; see checkOutgoingAccountWithRetry.
         */
        public boolean checkOutgoingAccount(Account account) throws AuthorizationException, MailFailureException,
                MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException
        {
            return checkOutgoingAccountWithRetry(account, true);
        }

        /**
         * Returns true when the send server accepts the connection and rethrows the check's
         * exception when the check fails without a stop. Returns false when stopCheck interrupted
         * the check. On every exit without a stop, the server is closed, reset to status 0 and
         * handed back to the pool before the method leaves.
         */
        public boolean checkOutgoingAccountWithRetry(Account account, boolean enableRetry)
                throws AuthorizationException, MailFailureException, MailRequestException, MailParseException,
                MailSyncException, MailGeneralException, IOException

        {
            ServerPool pool = ServerPool.getInstance(this.context);

            // A second pass never begins: each pass returns, throws, or ends with stopRequested
            // true, which fails this test.
            while ((!stopRequested))
            {
                // Kept in the field rather than in a local, so stopCheck can reach and disconnect
                // this server while checkConnection runs.
                this.server = pool.getSendServer(this.context.getApplicationContext(), account);

                try
                {
                    this.server.checkConnection(enableRetry);

                    return true;
                }
                catch (Exception e)
                {
                    // An exception that arrives after a stop is expected from the disconnect and
                    // is dropped. Any other exception propagates to the caller after the finally
                    // block has released the server.
                    if ((!stopRequested))
                    {
                        throw e;
                    }
                }
                finally
                {
                    // Runs alike after a return, a throw or a swallowed failure.
                    synchronized (this.checkLock)
                    {
                        if (this.server != null)
                        {
                            // Taken when a stop was flagged while this server is still held. The
                            // break leaves the loop without closing or releasing the server.
                            // Because the break sits inside finally, it also discards any pending
                            // return value or exception, so the method returns false.
                            if ((stopRequested))
                            {
                                if (RequestController.debugEnabled)
                                {
                                    Logger.debug("RequestController",
                                            "checkOutgoingAccount> stop check!");
                                }

                                break;
                            }

                            // Closing before release hands the pool an idle server. Clearing the
                            // field afterwards keeps a later stopCheck from disconnecting a server
                            // the pool now owns.
                            this.server.close();
                            this.server.status = 0;
                            pool.releaseSendServer(this.context, account, server);
                            this.server = null;
                        }
                    }
                }
            }

            // Clears the stop so the next check on this instance starts fresh.
            stopRequested = false;
            return false;
        }

        /**
         * Runs the incoming check with retries enabled.
         */
        public boolean checkIncomingAccount(Account account) throws AuthorizationException, MailFailureException,
                MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException
        {
            return checkIncomingAccountWithRetry(account, true);
        }

        /**
         * Works the same way as checkOutgoingAccountWithRetry but takes a receive server from the
         * pool and releases it back as one. An unexpected exception is also logged at info level
         * before it is rethrown.
         */
        public boolean checkIncomingAccountWithRetry(Account account, boolean enableRetry)
                throws AuthorizationException, MailFailureException, MailRequestException, MailParseException,
                MailSyncException, MailGeneralException, IOException
        {
            ServerPool pool = ServerPool.getInstance(this.context);

            while ((!stopRequested))
            {
                this.server = pool.getReceiveServer(this.context.getApplicationContext(), account);

                try
                {
                    this.server.checkConnection(enableRetry);
                    return true;
                }
                catch (Exception e)
                {
                    if ((!stopRequested))
                    {
                        Log.i("RequestController", "catch exceptin", e);

                        throw e;
                    }
                }
                finally
                {
                    synchronized (this.checkLock)
                    {
                        if (this.server != null)
                        {
                            if ((stopRequested))
                            {
                                if (RequestController.debugEnabled)
                                {
                                    Logger.debug("RequestController", "checkIncomingAccount> stop check!");
                                }

                                break;
                            }

                            this.server.close();
                            this.server.status = 0;
                            pool.releaseReceiveServer(this.context, account, server);
                            this.server = null;
                        }
                    }
                }
            }

            this.stopRequested = false;
            return false;
        }
    }

    /**
     * Binder callback through which the mail service reports events; one instance is shared by
     * every proxy that createServiceProxy builds. Its methods run on whichever thread delivers the
     * call and invoke the outer controller's notify methods, which call handler methods directly
     * on that same thread. Most methods first look the account up by id and report nothing when
     * the lookup yields null.
     */
    public class ControllerCallback extends IEmailServiceCallback.Stub
    {
        /**
         * Context used for account lookups and for the ActivityManager query in isBusy.
         */
        private Context context;

        /**
         * Set on the first isBusy call, so the running-process scan happens once per callback
         * instance.
         */
        private boolean connectionChecked = false;

        public ControllerCallback(Context context)
        {
            this.context = context;
        }

        /**
         * Reports a refresh result for the account whose id is taskId, with a null request. Any
         * exception from the lookup or from a handler is printed and dropped, so it never travels
         * back to the service.
         */
        @Override
        public void onItemFlag(long taskId, int status, String message, boolean isConfirmable) throws RemoteException
        {
            try
            {
                Account account = AccountPool.lookup.getAccount(this.context, taskId);

                if (account != null)
                {
                    RequestController.this.notifyRefreshComplete(account, null, status, message,
                            isConfirmable);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * No account lookup here: the two ids and the count go straight to
         * notifyRelatedAttachmentDownloaded.
         */
        @Override
        public void onPairCounted(long groupId, long objectId, int count) throws RemoteException
        {
            RequestController.this.notifyRelatedAttachmentDownloaded(groupId, objectId, count);
        }

        /**
         * groupId and restore become the account id and the operation of
         * notifyFetchMessageComplete.
         */
        @Override
        public void onProgress(long groupId, int restore) throws RemoteException
        {
            RequestController.this.notifyFetchMessageComplete(groupId, restore);
        }

        /**
         * Tells handlers to show refresh progress for the known account, with no request attached.
         */
        @Override
        public void onComplete(long taskId) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, taskId);

            if (account != null)
            {
                RequestController.this.notifyRefreshProgress(account, (Request) null);
            }
        }

        @Override
        public void onPairStatus(long groupId, long objectId, int count, int restore) throws RemoteException
        {
        }

        /**
         * The four values are passed in order to onFlagChanged, whose parameters are accountId,
         * newFlags, oldFlags and dirty, so messageId arrives as its second argument.
         */
        @Override
        public void onItemCount(long accountId, int messageId, int newFlags, int oldFlags)
                throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                RequestController.this.onFlagChanged(accountId, messageId, newFlags, oldFlags);
            }
        }

        /**
         * Relayed through onNotify to handlers' onManageFolderComplete, only for a known account.
         */
        @Override
        public void onItemInfo(long accountId, int status, long mailboxId, String protocol) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                RequestController.this.onNotify(accountId, status, mailboxId, protocol);
            }
        }

        /**
         * Unlike the other callbacks, a failure here is printed and then raised as an Error
         * instead of being dropped.
         */
        @Override
        public void onItemText(long accountId, int status, String message) throws RemoteException
        {
            try
            {
                RequestController.this.notifyRemainingComplete(accountId, status, message);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new Error();
            }
        }

        /**
         * Handles only calls whose calling pid differs from this process's pid. In this process,
         * abortRequest already told the handlers before broadcasting, so a same-process call would
         * notify them twice. Outside a binder transaction getCallingPid returns this process's own
         * pid, so direct local calls are dropped as well. A null array or an unknown account is
         * ignored.
         */
        @Override
        public void onRequestMessages(long accountId, Request request, MailMessage[] messages) throws RemoteException
        {
            Account account = null;

            if (android.os.Process.myPid() != Binder.getCallingPid())
            {
                account = AccountPool.lookup.getAccount(this.context, accountId);
            }
            else
            {
                return;
            }

            if (account != null && messages != null)
            {
                ArrayList<MailMessage> messageList = new ArrayList<MailMessage>(
                        Arrays.asList(messages));
                RequestController.this.deliverResults(account, request, messageList);
            }
        }

        /**
         * Counterpart of executeRequest's broadcast: a read change coming from another process
         * reaches handlers with nCount boxed where executeRequest passes its isRead value.
         * Same-process calls return early for the same reason as in onRequestMessages.
         */
        @Override
        public void onRequestMessagesCount(long accountId, Request request, MailMessage[] messages, int nCount) throws RemoteException
        {
            Account account = null;
            if (android.os.Process.myPid() != Binder.getCallingPid())
            {
                account = AccountPool.lookup.getAccount(this.context, accountId);
            }
            else
            {
                return;
            }

            if (account != null && messages != null)
            {
                ArrayList<MailMessage> messageList = new ArrayList<MailMessage>(
                        Arrays.asList(messages));
                RequestController.this.notifyReadStatusComplete(account, request, messageList,
                        new Integer(nCount));
            }
        }

        /**
         * Counterpart of completeRequest's broadcast: deleted messages reported from another
         * process go to the handlers' onDeleteMailComplete.
         */
        @Override
        public void onRequestMessagesDone(long accountId, Request request, MailMessage[] messages) throws RemoteException
        {
            Account account = null;

            if (android.os.Process.myPid() != Binder.getCallingPid())
            {
                account = AccountPool.lookup.getAccount(this.context, accountId);
            }
            else
            {
                return;
            }

            if (account != null && messages != null)
            {
                ArrayList<MailMessage> messageList = new ArrayList<MailMessage>(
                        Arrays.asList(messages));
                RequestController.this.notifyDeleteMailComplete(account, request, messageList);
            }
        }

        /**
         * Passes the action string to each live handler as its progress status message.
         */
        @Override
        public void onNamed(long accountId, String action) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                RequestController.this.notifyProgressStatus(account, action);
            }
        }

        @Override
        public void onNamedStatus(long accountId, String name, int handled, int status) throws RemoteException
        {
        }

        /**
         * Packs the four values into one synthetic MailMessage (account id, mailbox id, sender and
         * id) and reports it to handlers as a one-item send result.
         */
        @Override
        public void onPairTextSize(long pairId1, long pairId2, String name, long value) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, pairId1);
            if (account != null)
            {
                MailMessage message = new MailMessage();
                message.accountId = pairId1;
                message.mailboxId = pairId2;
                message.sender = name;
                message.id = value;

                ArrayList<MailMessage> messageList = new ArrayList<MailMessage>();
                messageList.add(message);

                RequestController.this.notifySendMailComplete(account, messageList);
            }
        }

        /**
         * Forwarded without any account lookup to notifyMailboxNotFound.
         */
        @Override
        public void onPairText(long groupId, long objectId, String name) throws RemoteException
        {
            RequestController.this.notifyMailboxNotFound(groupId, objectId, name);
        }

        /**
         * Puts the values in a Bundle on a Message that is never sent and serves only as a
         * carrier. Handlers read the values back by the keys accountID, messageId, partIdList and
         * statusCode, so renaming a key here needs the same change in the handlers.
         */
        @Override
        public void onIdListUpdate(long accountId, long messageId, long[] idList, int status) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putLong("accountID", accountId);
                bundle.putLong("messageId", messageId);
                bundle.putLongArray("partIdList", idList);
                bundle.putInt("statusCode", status);
                msg.setData(bundle);

                RequestController.this.updateMessage(account, msg, null);
            }
        }

        /**
         * No account lookup: the three arrays travel under the keys messageIdList, partIdList and
         * progress_list to onAttachProgressChange(Message).
         */
        @Override
        public void onIdLists(long[] mailIdList, long[] attIdList, long[] progressList) throws RemoteException
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putLongArray("messageIdList", mailIdList);
            bundle.putLongArray("partIdList", attIdList);
            bundle.putLongArray("progress_list", progressList);
            msg.setData(bundle);

            RequestController.this.onMessageReceived(msg, null);
        }

        /**
         * Reported through sendMessage(Account, Message, ...), which calls each handler's
         * onDownloadAttachStart.
         */
        @Override
        public void onTripleUpdated(long accountId, long messageId, long partId) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putLong("accountID", accountId);
                bundle.putLong("messageId", messageId);
                bundle.putLong("partId", partId);
                msg.setData(bundle);

                RequestController.this.sendMessage(account, msg, null);
            }
        }

        /**
         * The percentage travels under the key percentage and reaches
         * onAttachProgressChange(Account, Message) through saveDraft.
         */
        @Override
        public void onTripleStatus(long accountId, long messageId, long partId, int percentage) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putLong("accountID", accountId);
                bundle.putLong("messageId", messageId);
                bundle.putLong("partId", partId);
                bundle.putInt("percentage", percentage);
                msg.setData(bundle);

                RequestController.this.saveDraft(account, msg, null);
            }
        }

        /**
         * oldProgress is stored under downloadFlags and progress under statusCode. The bundle
         * reaches onDownloadAttachComplete through notifyAttachmentStatus.
         */
        @Override
        public void onTripleDetail(long accountId, long messageId, long partId, int oldProgress, int progress, String match) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putLong("accountID", accountId);
                bundle.putLong("messageId", messageId);
                bundle.putLong("partId", partId);
                bundle.putInt("downloadFlags", oldProgress);
                bundle.putInt("statusCode", progress);
                msg.setData(bundle);

                RequestController.this.notifyAttachmentStatus(account, msg, null);
            }
        }

        /**
         * The service's state value goes to every live handler's onSmtpServerStatusChange.
         */
        @Override
        public void setState(int progress) throws RemoteException
        {
            RequestController.this.notifySmtpServerStatusChange(progress);
        }

        @Override
        public void onItemState(long accountId, int mailboxId, int progress) throws RemoteException
        {
        }

        @Override
        public void onPairUpdated(long groupId, long objectId) throws RemoteException
        {
        }

        @Override
        public void onItemRange(long groupId, int fromIndex, int count) throws RemoteException
        {
        }

        /**
         * groupId and handled become the account id and the disposition of
         * notifyBackgroundDownloadForward.
         */
        @Override
        public void onItemReset(long groupId, int handled) throws RemoteException
        {
            RequestController.this.notifyBackgroundDownloadForward(groupId, handled);
        }

        /**
         * The two ids are forwarded as the message id and tag id of a mail body reload.
         */
        @Override
        public void onPairRemoved(long groupId, long objectId) throws RemoteException
        {
            RequestController.this.notifyMailbodyReload(groupId, objectId);
        }

        /**
         * Tells handlers that the given mailbox of a known account finished initializing.
         */
        @Override
        public void onPairCleared(long accountId, long mailboxId) throws RemoteException
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                RequestController.this.notifyMailboxInitComplete(account, mailboxId);
            }
        }

        /**
         * Lets the service settle one pending change: the set named by key is asked to
         * removeIfFlag for this id and status. A key with no set is ignored.
         */
        @Override
        public void onKeyValueStatus(String key, long value, int status) throws RemoteException
        {
            PendingIdSet pendingIdSet = MailServiceBase.pendingChanges.getState(key);
            if (pendingIdSet != null)
            {
                pendingIdSet.removeIfFlag(value, status);
            }
        }

        /**
         * Drops the id from the pending set named by key; a key with no set is ignored.
         */
        @Override
        public void onKeyRemoved(String key, long value) throws RemoteException
        {
            PendingIdSet pendingIdSet = MailServiceBase.pendingChanges.getState(key);
            if (pendingIdSet != null)
            {
                pendingIdSet.removeId(value);
            }
        }

        @Override
        public boolean isBusy() throws RemoteException
        {
            // Determined once: true when running in the app's main process
            if (this.connectionChecked == false)
            {
                this.connectionChecked = true;

                ActivityManager activityManager = (ActivityManager) this.context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();

                // Scans the running processes for this pid. When no entry matches, isMainProcess
                // keeps its earlier value, which is false initially.
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList)
                {
                    if (appProcess != null && appProcess.pid == android.os.Process.myPid())
                    {
                        // On Android a secondary process declared with a suffix has a colon in its
                        // name, so a name without one marks the app's main process.
                        if (appProcess.processName.contains(":") == false)
                        {
                            RequestController.this.isMainProcess = true;
                        }
                        else
                        {
                            RequestController.this.isMainProcess = false;
                        }
                    }
                }
            }

            return RequestController.this.isMainProcess;
        }

        /**
         * The string parameter is used as the pending-set key, and that set is told to removeFlags
         * for objectId.
         */
        @Override
        public void onKeyValue(String value, long objectId) throws RemoteException
        {
            PendingIdSet pendingIdSet = MailServiceBase.pendingChanges.getState(value);
            if (pendingIdSet != null)
            {
                pendingIdSet.removeFlags(objectId);
            }
        }

        /**
         * Gives the service the pending ids for a key as one comma-separated string, or an empty
         * string when no set exists for that key.
         */
        @Override
        public String resolveName(String key) throws RemoteException
        {
            PendingIdSet pendingIdSet = MailServiceBase.pendingChanges.getState(key);

            return pendingIdSet != null ? pendingIdSet.buildIdList(",", true) : "";
        }
    }

    /**
     * Maps a key to an int status where 0 means absent: setting 0 removes the entry, so the map
     * only ever holds non-zero values. Example: set a key to 1 and it reads 1; set it to 0 and it
     * reads 0 and its entry is gone. The class does no locking itself; the controller locks the
     * instance around each call.
     */
    public static class StatusFlags
    {
        private HashMap<String, Integer> flagMap = new HashMap<String, Integer>();

        public void setStatusFlag(String key, int flag)
        {
            if (flag == 0)
            {
                flagMap.remove(key);
            }
            else
            {
                flagMap.put(key, flag);
            }
        }

        public int getStatusFlagValue(String key)
        {
            Integer flag = flagMap.get(key);
            return flag == null ? 0 : flag;
        }
    }

    /**
     * Builds a controller that keeps the application context; getInstance is the shared entry
     * point.
     */
    public RequestController(Context context)
    {
        this.initContext(context);
    }

    /**
     * Hands out copies of the pending changes, which a list query applies to the rows it reads.
     */
    public static class StatusRegistry
    {
        public MailServiceBase.PendingChanges newPendingChanges()
        {
            return MailServiceBase.pendingChanges.copy();
        }
    }

    /**
     * Shared holder that list queries use to take a copy of the current pending changes.
     */
    public static final StatusRegistry statusRegistry = new StatusRegistry();

    /**
     * Double-checked creation under the class lock. The first call's context wins; later calls
     * return the same instance whatever context they pass.
     */
    public static RequestController getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (RequestController.class)
            {
                if (instance == null)
                {
                    instance = new RequestController(context);
                }
            }
        }

        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived instance
     * never holds an activity. A null context leaves the field unchanged.
     */
    private void initContext(Context context)
    {
        synchronized (lock)
        {
            if (context != null)
            {
                this.context = context.getApplicationContext();
            }
        }
    }

    /**
     * Long.MAX_VALUE acts as an aggregate id. If an account with that id exists, every other
     * stored account is handled in turn; otherwise only the given id is handled. Example: with
     * stored accounts 3 and 7 beside the aggregate, syncAccount runs for 3 and then for 7.
     */
    @Override
    public void stopAccount(long accountId)
    {
        if (accountId == Long.MAX_VALUE)
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                for (Account otherAccount : AccountPool.lookup.getStore(this.context).getAccounts(this.context))
                {
                    if (otherAccount != null)
                    {
                        if (otherAccount.getAccountId() != Long.MAX_VALUE)
                        {
                            this.syncAccount(otherAccount.getAccountId());
                        }
                    }
                }
            }
        }
        else
        {
            this.syncAccount(accountId);
        }
    }

    /**
     * Only for an account that exists, the id is sent to the service through deleteItem.
     */
    private void syncAccount(long accountId)
    {
        Account account = AccountPool.lookup.getAccount(this.context, accountId);
        if (account != null)
        {
            Request syncRequest = new Request();
            syncRequest.copy = 11;
            syncRequest.setAccountId(accountId);

            IEmailService emailService = createServiceProxy(this.context);
            if (emailService != null)
            {
                try
                {
                    emailService.deleteItem(accountId);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For the aggregate id, the given mailbox's type picks the matching mailbox in each other
     * account. Example: given the aggregate's inbox, each real account's mailbox of the same type
     * is synced, and accounts that lack one are skipped. For any other id, only the given mailbox
     * is synced.
     */
    @Override
    public void addToMailbox(long accountId, long mailboxId)
    {
        if (accountId == Long.MAX_VALUE)
        {
            Account account = AccountPool.lookup.getAccount(this.context, accountId);
            if (account != null)
            {
                Mailbox mailbox = account.getMailboxById(mailboxId);
                if (mailbox != null)
                {
                    for (Account otherAccount : AccountPool.lookup.getStore(this.context).getAccounts(this.context))
                    {
                        if (otherAccount != null)
                        {
                            if (otherAccount.getAccountId() != Long.MAX_VALUE)
                            {
                                Mailbox otherMailbox = otherAccount.getMailboxByType(mailbox.getType());
                                if (otherMailbox != null)
                                {
                                    this.syncMailbox(otherAccount.getAccountId(), otherMailbox.getMailboxId());
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            this.syncMailbox(accountId, mailboxId);
        }
    }

    /**
     * Requires both the account and the mailbox to exist. The service first receives linkItems
     * through updateMailbox and then moveItem, each call over its own proxy.
     */
    private void syncMailbox(long accountId, long mailboxId)
    {
        Account account = AccountPool.lookup.getAccount(this.context, accountId);
        if (account != null)
        {
            Mailbox mailbox = account.getMailboxById(mailboxId);

            if (mailbox != null)
            {
                Request syncRequest = new Request();
                syncRequest.copy = 10;

                Bundle bundle = new Bundle();
                bundle.putParcelable("Mailbox", mailbox);
                syncRequest.extras = bundle;
                syncRequest.setAccountId(accountId);

                this.updateMailbox(accountId, mailboxId);

                IEmailService emailService = createServiceProxy(this.context);
                if (emailService != null)
                {
                    try
                    {
                        emailService.moveItem(accountId, mailboxId);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Forwarded to the service's markRead with the account id; a RemoteException is printed and
     * ignored.
     */
    @Override
    public void cancelOperation(long accountId)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.markRead(accountId);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches the caller's binder to the request before sending it through downloadRequest, so
     * the service can reply to that caller.
     */
    @Override
    public void retryRequest(Request request, ICaller binder)
    {
        request.serviceBinder = binder;

        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.downloadRequest(request);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the request and the cancel flag through sendRequest. The result is always 0, whether
     * or not the call succeeded.
     */
    @Override
    public int submitRequest(Request request, boolean withCancel)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.sendRequest(request, withCancel);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Applies a read-state change locally before the service sees it. Each message id is marked
     * pending under READ, handlers get onSetReadStatusComplete, other processes are told through
     * the broadcaster, and the request then goes out through queueRequest. request.extras must be
     * present; when a message list is given and the account has an inbox, the Mailbox entry must
     * be present too.
     */
    @Override
    public void executeRequest(Request request)
    {
        if (request != null)
        {
            Account account = request.getAccount(this.context);
            if (account != null)
            {
                Bundle bundle = request.extras;
                final int requestType = request.copy;

                // Both entries are read from the extras. With no list, all local bookkeeping is
                // skipped, but the request is still handed to the service.
                ArrayList<MailMessage> messageList = bundle.getParcelableArrayList("MailMessageList");
                Mailbox mailbox = bundle.getParcelable("Mailbox");

                if (messageList != null)
                {
                    long[] idList = new long[messageList.size()];
                    int idIndex = 0;

                    // Value recorded for each message: a request type of 5 records 0, and any
                    // other type records 1. Example: type 5 with messages 10 and 11 marks both
                    // pending with 0.
                    Integer isRead = requestType == 5 ? Integer.valueOf(0)
                            : Integer.valueOf(1);

                    // Pending sets and counters are shared static state in MailServiceBase, looked
                    // up by name. When one is missing, the local update shrinks to a debug log.
                    MailServiceBase.PendingIdSet messageStatus = MailServiceBase.pendingChanges.getState(
                            "READ");
                    MailServiceBase.OperationCounter groupStatus = MailServiceBase.counters.getCounter(
                            "READ_UNCOMMIT");

                    if (messageStatus != null)
                    {
                        for (MailMessage message : messageList)
                        {
                            // Marks go in before handlers are notified, so a list that re-queries
                            // on the notice already sees the new read state through the pending
                            // changes.
                            messageStatus.markPending(message.id, isRead.intValue());
                            idList[(idIndex++)] = message.id;

                            // Accounts whose protocol is 2 or 6 also add the id to the same set
                            // with the same value.
                            if ((account.getProtocol() == 2) || (account.getProtocol() == 6))
                            {
                                messageStatus.addId(message.id, isRead.intValue());
                            }

                            if (groupStatus != null)
                            {
                                // Counts one uncommitted read change per message, keyed by the
                                // message's account id and sender.
                                groupStatus.increment(message.accountId, message.sender);
                            }
                            else
                            {
                                if (DebugFlags.debugLog)
                                {
                                    Logger.debug("RequestController", "setReadStatus>> groupStatus is null");
                                }
                            }
                        }
                        notifyReadStatusComplete(account, request, messageList, isRead);
                    }
                    else if (DebugFlags.debugLog)
                    {
                        Logger.debug("RequestController", "setReadStatus>> messageStatus is null");
                    }
                    // The other processes' clients hear of the change here.
                    ControllerBinder.broadcaster.notifyRequestMessagesCount(account.getAccountId(),request,
                            messageList.toArray(new MailMessage[0]),isRead.intValue());

                    // When the change is in the inbox, the ids travel with the request under
                    // messageIdArray, so the service receives the ids marked here.
                    Mailbox inboxMailbox = account.getInboxMailbox();
                    if ((inboxMailbox != null)
                            && (mailbox.getMailboxId() == inboxMailbox.getMailboxId()))
                    {
                        bundle.putLongArray("messageIdArray", idList);
                    }
                }

                IEmailService emailService = createServiceProxy(this.context);
                if (emailService != null)
                {
                    try
                    {
                        emailService.queueRequest(request);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queues a star change; the same as pauseRequest.
     */
    public void queueRequest(Request request)
    {
        this.pauseRequest(request);
    }

    /**
     * Applies a star change to one message. It marks the message pending under FLAG with the
     * message's type, tells handlers through onMarkStarComplete, attaches the id for inbox
     * messages, and then passes the request to the service's cancelRequest.
     */
    @Override
    public void pauseRequest(Request request)
    {
        if (request != null)
        {
            Account account = request.getAccount(this.context);
            if (account != null)
            {
                Bundle bundle = request.extras;
                MailMessage mailMessage = bundle.getParcelable("MailMessage");
                Mailbox mailbox = bundle.getParcelable("Mailbox");

                if (mailMessage != null)
                {
                    MailServiceBase.PendingIdSet messageStatusFlag = MailServiceBase.pendingChanges.getState(
                            "FLAG");
                    Integer flag = mailMessage.type;

                    if (messageStatusFlag != null)
                    {
                        messageStatusFlag.markPending(mailMessage.id, flag.intValue());

                        // For a type other than 2, the message is also dropped from
                        // ReadScreenUtil's message list when that list's URI matches provider code
                        // 366. The Mailbox entry must be present on this path, because its id
                        // builds a URI.
                        if (flag.intValue() != 2)
                        {
                            Uri starredUri = ReadScreenUtil.messageIds.getUri();

                            if (starredUri != null
                                    && MailProvider.uriMatcher.match(starredUri) == 366)
                            {
                                ReadScreenUtil.messageIds.removeMessage(mailMessage);
                            }

                            Uri mailboxUri = MailUtils.buildMailboxUri(account.getAccountId(),
                                    mailbox.getMailboxId(), "markStar");

                            if (mailboxUri != null && mailboxUri.toString().equals(starredUri))
                            {
                            }
                        }

                        this.notifyMarkStarComplete(account, request, mailMessage, flag);

                        // Unlike executeRequest, a missing Mailbox entry here only skips the id
                        // attachment.
                        Mailbox inboxMailbox = account.getInboxMailbox();
                        if ((inboxMailbox != null) && (mailbox != null)
                                && (mailbox.getMailboxId() == inboxMailbox.getMailboxId()))
                        {
                            bundle.putLongArray("messageIdArray", new long[] { mailMessage.id });
                        }
                    }
                    else if (DebugFlags.debugLog)
                    {
                        Logger.debug("RequestController", "markStar>> messageStatusFlag is null");
                    }
                }

                IEmailService emailService = createServiceProxy(this.context);
                if (emailService != null)
                {
                    try
                    {
                        emailService.cancelRequest(request);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Moves messages. Each id is marked pending under DELETE with value 1 and removed from
     * ReadScreenUtil's list. Handlers get onMoveMailComplete through deliverResults, other
     * processes are told, and the request goes to the service's retryRequest.
     */
    @Override
    public void abortRequest(Request request)
    {
        if (request != null)
        {
            Account account = request.getAccount(this.context);
            if (account != null)
            {
                Bundle bundle = request.extras;
                // Both the source and destination mailboxes come from the extras, because the
                // inbox test below may read either one.
                Mailbox mailbox1 = bundle.getParcelable("FromMailbox");
                ArrayList<MailMessage> messageList = bundle.getParcelableArrayList("MailMessageList");
                Mailbox mailbox2 = bundle.getParcelable("ToMailbox");

                if (messageList != null)
                {
                    long[] resultList = new long[messageList.size()];

                    MailServiceBase.PendingIdSet messageStatusDelete = null;
                    messageStatusDelete = MailServiceBase.pendingChanges.getState("DELETE");

                    // Moves use the DELETE set with value 1, the same mark that completeRequest
                    // records for deletes.
                    Integer itemDeleteStatus = Integer.valueOf(1);
                    if (messageStatusDelete != null)
                    {
                        int i = 0;
                        for (MailMessage message : messageList)
                        {
                            messageStatusDelete.markPending(message.id, itemDeleteStatus.intValue());
                            resultList[i] = message.id;

                            ReadScreenUtil.messageIds.removeMessage(message);

                            i++;
                        }

                        this.deliverResults(account, request, messageList);
                    }
                    else if (DebugFlags.debugLog)
                    {
                        Logger.debug("RequestController", "moveMail>> messageStatusDelete is null ");
                    }

                    // The other processes' clients hear of the change here.
                    ControllerBinder.broadcaster.notifyRequestMessages(account.getAccountId(), request,
                            messageList.toArray(new MailMessage[0]));
                    Mailbox inboxMailbox = account.getInboxMailbox();
                    // Ids are attached when either side of the move is the inbox. The test
                    // short-circuits, so ToMailbox is read only when FromMailbox is not the inbox.
                    // Example: a move out of the inbox attaches the ids without ever reading
                    // ToMailbox's id.
                    if ((inboxMailbox != null)
                            && ((mailbox1.getMailboxId() == inboxMailbox.getMailboxId())
                                    || (mailbox2.getMailboxId() == inboxMailbox.getMailboxId())))
                    {
                        bundle.putLongArray("messageIdArray", resultList);
                    }
                }

                IEmailService emailService = createServiceProxy(this.context);
                if (emailService != null)
                {
                    try
                    {
                        emailService.retryRequest(request);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Deletes messages with the same steps as abortRequest, with three differences: only the
     * Mailbox entry decides the inbox test, handlers get onDeleteMailComplete, and the request
     * goes to startRequest.
     */
    @Override
    public void completeRequest(Request request)
    {
        if (request != null)
        {
            Account account = request.getAccount(this.context);
            if (account != null)
            {
                Bundle bundle = request.extras;
                Mailbox mailbox = bundle.getParcelable("Mailbox");
                ArrayList<MailMessage> messageList = bundle.getParcelableArrayList("MailMessageList");

                if (messageList != null)
                {
                    long[] resultList = new long[messageList.size()];

                    MailServiceBase.PendingIdSet messageStatusDelete = null;
                    messageStatusDelete = MailServiceBase.pendingChanges.getState("DELETE");

                    Integer itemDeleteStatus = Integer.valueOf(1);
                    if (messageStatusDelete != null)
                    {
                        int i = 0;
                        for (MailMessage message : messageList)
                        {
                            messageStatusDelete.markPending(message.id, itemDeleteStatus.intValue());
                            resultList[i] = message.id;

                            ReadScreenUtil.messageIds.removeMessage(message);

                            i++;
                        }

                        this.notifyDeleteMailComplete(account, request, messageList);
                    }
                    else if (DebugFlags.debugLog)
                    {
                        Logger.debug("RequestController", "deleteMail>> messageStatusDelete is null ");
                    }

                    // The other processes' clients hear of the change here.
                    ControllerBinder.broadcaster.notifyRequestMessagesDone(account.getAccountId(), request,
                            messageList.toArray(new MailMessage[0]));

                    Mailbox inboxMailbox = account.getInboxMailbox();
                    if ((inboxMailbox != null)
                            && (mailbox.getMailboxId() == inboxMailbox.getMailboxId()))
                    {
                        bundle.putLongArray("messageIdArray", resultList);
                    }
                }

                IEmailService emailService = createServiceProxy(this.context);
                if (emailService != null)
                {
                    try
                    {
                        emailService.startRequest(request);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wraps the messages in a type-4 request flagged IsOldDraft and runs it through
     * completeRequest, so they are marked pending under DELETE and handlers hear
     * onDeleteMailComplete. Any null argument makes the call do nothing.
     */
    @Override
    public void syncMailbox(Account account, Mailbox mailbox, ArrayList<MailMessage> messageList)
    {
        if (account != null && mailbox != null && messageList != null)
        {
            Request request = new Request();
            request.setAccountId(account.getAccountId());
            request.copy = 4;
            request.extras = new Bundle();
            request.extras.putParcelable("Mailbox", mailbox);
            request.extras.putParcelableArrayList("MailMessageList", messageList);
            request.extras.putBoolean("IsOldDraft", true);
            completeRequest(request);
        }
    }

    /**
     * The part ids go to the service's moveItems together with the account id and the message id.
     */
    @Override
    public void downloadAttachments(long accountId, long messageId, long[] partIds)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.moveItems(accountId, messageId, partIds);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The id list goes to the service's deleteItems.
     */
    @Override
    public void cancelDownload(long[] idList)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.deleteItems(idList);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches the caller's binder, then sends the request through pauseRequest.
     */
    @Override
    public void addRequest(Request request, ICaller binder)
    {
        request.serviceBinder = binder;

        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.pauseRequest(request);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the request through resumeRequest; no binder is attached here.
     */
    public void sendRequest(Request request)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.resumeRequest(request);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches the caller's binder and sends the request through syncRequest.
     */
    @Override
    public void cancelRequestWithCallback(Request request, ICaller binder)
    {
        request.serviceBinder = binder;

        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.syncRequest(request);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a type-16 request whose Action is Add. It requires a positive account id, a non-empty
     * name, a parent id of 0 or more and a binder; if any of these fails, nothing is sent and the
     * caller is not told.
     */
    @Override
    public void createFolder(long accountId, String folderName, long parentFolderId, ICaller binder)
    {
        if (DebugFlags.debugLog)
        {
            Logger.verbose("RequestController", "addFolder>" + accountId + ", " + folderName);
        }

        if (accountId > 0 && TextUtils.isEmpty(folderName) == false && parentFolderId >= 0
                && binder != null)
        {
            Request request = new Request();
            request.setAccountId(accountId);
            request.copy = 16;

            // The service reads these keys by their exact spelling: mailboxName and
            // parentMailBoxId here, and mailBoxId in the other folder calls.
            Bundle bundle = new Bundle();
            bundle.putString("Action", "Add");
            bundle.putString("mailboxName", folderName);
            bundle.putLong("parentMailBoxId", parentFolderId);
            request.extras = bundle;

            this.sendRequestWithCallback(request, binder);
        }
    }

    /**
     * Delete carries only the mailbox id; both ids must be positive and a binder present.
     */
    @Override
    public void deleteFolder(long accountId, long mailboxId, ICaller binder)
    {
        if (DebugFlags.debugLog)
        {
            Logger.verbose("RequestController", "deleteFolder>" + accountId + ", " + mailboxId);
        }

        if (accountId > 0 && mailboxId > 0 && binder != null)
        {
            Request request = new Request();
            request.setAccountId(accountId);
            request.copy = 16;

            Bundle bundle = new Bundle();
            bundle.putString("Action", "Delete");
            bundle.putLong("mailBoxId", mailboxId);
            request.extras = bundle;

            this.sendRequestWithCallback(request, binder);
        }
    }

    /**
     * Rename carries mailBoxId and the new mailboxName; an empty name is refused without notice.
     */
    @Override
    public void renameFolder(long accountId, long mailboxId, String newName, ICaller binder)
    {
        if (DebugFlags.debugLog)
        {
            Logger.verbose("RequestController",
                    "renameFolder>" + accountId + ", " + mailboxId + ", " + newName);
        }

        if (accountId > 0 && mailboxId > 0 && TextUtils.isEmpty(newName) == false && binder != null)
        {
            Request request = new Request();
            request.setAccountId(accountId);
            request.copy = 16;

            Bundle bundle = new Bundle();
            bundle.putString("Action", "Rename");
            bundle.putLong("mailBoxId", mailboxId);
            bundle.putString("mailboxName", newName);
            request.extras = bundle;

            this.sendRequestWithCallback(request, binder);
        }
    }

    /**
     * Move carries mailBoxId and parentMailBoxId. As with create, a parent id of 0 passes the
     * check and a negative one does not.
     */
    @Override
    public void moveFolder(long accountId, long mailboxId, long parentFolderId,
            ICaller binder)
    {
        if (DebugFlags.debugLog)
        {
            Logger.verbose("RequestController",
                    "moveFolder>" + accountId + ", " + mailboxId + ", " + parentFolderId);
        }

        if (accountId > 0 && mailboxId > 0 && parentFolderId >= 0 && binder != null)
        {
            Request request = new Request();
            request.setAccountId(accountId);
            request.copy = 16;

            Bundle bundle = new Bundle();
            bundle.putString("Action", "Move");
            bundle.putLong("mailBoxId", mailboxId);
            bundle.putLong("parentMailBoxId", parentFolderId);
            request.extras = bundle;

            this.sendRequestWithCallback(request, binder);
        }
    }

    /**
     * Shared by the four folder operations: binds the reply binder to the request and sends it
     * through fetchRequest.
     */
    private void sendRequestWithCallback(Request request, ICaller binder)
    {
        request.serviceBinder = binder;

        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.fetchRequest(request);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the binder through the service's registerCallback method.
     */
    @Override
    public void unregister(ICaller binder)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.registerCallback(binder);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the account id through cancel; refreshAccount routes here.
     */
    public void stopAccount2(long accountId)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.cancel(accountId);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The mailbox id and the flags go to the service's setStatus.
     */
    @Override
    public void updateMailboxFlags(long mailboxId, int flags)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.setStatus(mailboxId, flags);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the id pair through linkItems; syncMailbox calls this before its moveItem call.
     */
    public void updateMailbox(long accountId, long mailboxId)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.linkItems(accountId, mailboxId);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same effect as stopAccount2.
     */
    public void refreshAccount(long accountId)
    {
        this.stopAccount2(accountId);
    }

    /**
     * Goes through sendRequestAsync with the flag set to true.
     */
    @Override
    public void removeRequest(Request request)
    {
        this.sendRequestAsync(request, true);
    }

    /**
     * Both removeRequest and direct callers reach the service's sendMessage with this flag.
     */
    public void sendRequestAsync(Request request, boolean flag)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.sendMessage(request, flag);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The account id, the message id and the retry count go to the service's setState.
     */
    @Override
    public void sendMessage(long accountId, long messageId, int retryCount)
    {
        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.setState(accountId, messageId, retryCount);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes no service call: it only posts the account-removed message to local handlers through
     * onAccountRemoved.
     */
    public void resyncAccount(long accountId)
    {
        this.onAccountRemoved(accountId);
    }

    /**
     * Adds the handler unless this exact WeakReference object is already listed, then passes the
     * int array for the account to the service through updateFlags. WeakReference does not
     * override equals, so two different references to the same Handler are both kept and that
     * handler is notified twice.
     */
    @Override
    public void registerHandler(Account acount, WeakReference<Handler> handler, int[] messages)
    {
        if (handlers.contains(handler) == false)
        {
            handlers.add(handler);
        }

        IEmailService emailService = createServiceProxy(this.context);
        if (emailService != null)
        {
            try
            {
                emailService.updateFlags(acount.getAccountId(), messages);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the handler locally only; the service is not contacted.
     */
    @Override
    public void registerHandler(WeakReference<Handler> handler)
    {
        if (handlers.contains(handler) == false)
        {
            handlers.add(handler);
        }
    }

    /**
     * Same effect as registerHandler(handler).
     */
    @Override
    @Deprecated
    public void syncFolders(Account account, WeakReference<Handler> handler)
    {
        if (handlers.contains(handler) == false)
        {
            handlers.add(handler);
        }
    }

    /**
     * Removal matches by reference identity, so the caller must pass the same WeakReference object
     * it registered.
     */
    @Override
    public void unregisterHandler(WeakReference<Handler> handler)
    {
        handlers.remove(handler);
    }

    /**
     * Removes the handler; the same as loadAccountInfo.
     */
    public void unregisterHandler(Account account, WeakReference<Handler> handler)
    {
        this.loadAccountInfo(account, handler);
    }

    /**
     * Removes the handler in the same way as unregisterHandler(handler). The account only feeds
     * the debug log, which scrambles the account name and reports how many handlers remain.
     */
    @Override
    @Deprecated
    public void loadAccountInfo(Account account, WeakReference<Handler> handler)
    {
        handlers.remove(handler);

        if (account != null)
        {
            if (RequestController.debugEnabled)
            {
                Logger.debug("RequestController", "unregisterMailRequestHandler for account: "
                        + Account.scrambleString(account.getName()) + ", there are "
                        + handlers.size() + " handler registered");
            }
        }
    }

    private void notifyRefreshProgress(Account account, Request request)
    {
        // Works on a snapshot, so removeHandler calls during the loop leave the iteration intact.
        Object[] handlerArray = handlers.toArray();
        int len = handlerArray.length;

        for (int i = 0; i < len; ++i)
        {
            final WeakReference<Handler> ref = (WeakReference<Handler>) handlerArray[i];
            final Handler h = ref.get();

            if (h != null)
            {
                // The cast requires every registered Handler to be a MailRequestHandler.
                final MailRequestHandler handler = (MailRequestHandler) h;
                handler.onShowProgressForRefresh(account, request);
            }
            else
            {
                // Unlike most notify loops further down, this one and the next two remove cleared
                // references from the live list as they find them.
                this.removeHandler(ref);
            }
        }
    }

    /**
     * Delivers a send result to each live handler and prunes cleared references.
     */
    private void notifySendMailComplete(Account account, ArrayList<MailMessage> messageList)
    {
        Object[] handlerArray = handlers.toArray();
        int len = handlerArray.length;

        for (int i = 0; i < len; ++i)
        {
            final WeakReference<Handler> ref = (WeakReference<Handler>) handlerArray[i];
            final Handler h = ref.get();
            if (h != null)
            {
                final MailRequestHandler handler = (MailRequestHandler) h;
                handler.onSendMailComplete(account, messageList);
            }
            else
            {
                this.removeHandler(ref);
            }
        }
    }

    /**
     * Every live handler gets onRefreshComplete with a null third argument; the operation, message
     * and isConfirmable come from the service callback.
     */
    private void notifyRefreshComplete(Account account, Request request, int operation,
            String message, boolean isConfirmable)
    {
        Object[] handlerArray = handlers.toArray();
        final int len = handlerArray.length;

        for (int i = 0; i < len; ++i)
        {
            final WeakReference<Handler> ref = (WeakReference<Handler>) handlerArray[i];
            final Handler h = ref.get();

            if (h != null)
            {
                if (RequestController.debugEnabled)
                {
                    Logger.debug("RequestController", "broadcastResult: handler != null");
                }

                final MailRequestHandler handler = (MailRequestHandler) h;
                handler.onRefreshComplete(account, request, null, operation, message, isConfirmable);
            }
            else
            {
                if (RequestController.debugEnabled)
                {
                    Logger.debug("RequestController", "broadcastResult: handler == null");
                }

                this.removeHandler(ref);
            }
        }
    }

    /**
     * Reports a progress message to each live handler. Cleared references are skipped but stay in
     * the list.
     */
    private void notifyProgressStatus(Account account, String message)
    {
        Object[] handlerArray = handlers.toArray();
        for (Object object : handlerArray)
        {
            WeakReference<Handler> ref = (WeakReference<Handler>) object;
            MailRequestHandler handler = (MailRequestHandler) ref.get();
            if (handler != null)
            {
                handler.onUpdateProgressStatus(account, message);
            }
        }
    }

    /**
     * Only asks each live handler to scroll to its last view; no pending state is touched.
     */
    @Override
    public void clearPending()
    {
        Object[] handlerArray = handlers.toArray();
        for (Object object : handlerArray)
        {
            WeakReference<Handler> ref = (WeakReference<Handler>) object;
            MailRequestHandler handler = (MailRequestHandler) ref.get();
            if (handler != null)
            {
                handler.onScrollToLastView();
            }
        }
    }

    /**
     * Notifies every handler except the one passed as key, compared by reference, so the caller
     * does not receive its own sort notice.
     */
    @Override
    public void loadMailboxes(Account account, WeakReference<Handler> key)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                if (object != key)
                {
                    WeakReference<Handler> ref = (WeakReference<Handler>) object;
                    MailRequestHandler handler = (MailRequestHandler) ref.get();
                    if (handler != null)
                    {
                        handler.onSetSortComplete(account);
                    }
                }
            }
        }
    }

    /**
     * Unlike loadMailboxes, this does not exclude the key; every live handler gets onTagChanged.
     */
    @Override
    public void syncAccount(Account account, WeakReference<Handler> key)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onTagChanged(account);
                }
            }
        }
    }

    /**
     * Asks every live handler to switch to the given folder, on the caller's thread.
     */
    @Override
    public void selectMailbox(long accountId, long mailboxId)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.startDoChangeFolderByMailboxId(accountId, mailboxId);
                }
            }
        }
    }

    /**
     * Asks every live handler to switch to the given account.
     */
    @Override
    public void switchToAccount(long accountId)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.startChangeAccount(accountId);
                }
            }
        }
    }

    /**
     * Each live handler's startMailSearch receives the flag.
     */
    @Override
    public void setSearchMode(boolean searchMode)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.startMailSearch(searchMode);
                }
            }
        }
    }

    /**
     * The search bar's back arrow: leaves search mode when passed false.
     */
    public void onBackUp(boolean searchMode)
    {
        this.setSearchMode(searchMode);
    }

    /**
     * Tells every live handler that the search filter changed.
     */
    @Override
    public void refreshAll()
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.searchFilterChanged();
                }
            }
        }
    }

    /**
     * Called directly from executeRequest and from onRequestMessagesCount; on the executeRequest
     * path, isRead is 0 or 1.
     */
    private void notifyReadStatusComplete(final Account account, final Request request, final ArrayList<MailMessage> messageList, final Integer isRead)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onSetReadStatusComplete(account, request, messageList, isRead);
                }
            }
        }
    }

    /**
     * type is the message's own type value, as read in pauseRequest.
     */
    private void notifyMarkStarComplete(final Account account, final Request request, final MailMessage mailMessage, final Integer type)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onMarkStarComplete(account, request, mailMessage, type);
                }
            }
        }
    }

    /**
     * Reports moved messages; reached from abortRequest and, for other processes' changes, from
     * onRequestMessages.
     */
    @Override
    public void deliverResults(final Account account, final Request request, final ArrayList<MailMessage> messageList)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onMoveMailComplete(account, request, messageList);
                }
            }
        }
    }

    /**
     * Reports deleted messages; reached from completeRequest, the list-based syncMailbox and
     * onRequestMessagesDone.
     */
    private void notifyDeleteMailComplete(final Account account, final Request request, final ArrayList<MailMessage> messageList)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onDeleteMailComplete(account, request, messageList);
                }
            }
        }
    }

    /**
     * Every live handler gets onAttachProgressChange with the message, whichever handler is passed
     * in.
     */
    @Override
    public void onMessageReceived(Message message, WeakReference<Handler> handler)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler2 = (MailRequestHandler) ref.get();
                if (handler2 != null)
                {
                    handler2.onAttachProgressChange(message);
                }
            }
        }
    }

    /**
     * Carries the bundle built in onIdListUpdate to each handler's
     * onAddBackgroundDownloadComplete.
     */
    @Override
    public void updateMessage(Account account, Message message, WeakReference<Handler> handler)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler2 = (MailRequestHandler) ref.get();
                if (handler2 != null)
                {
                    handler2.onAddBackgroundDownloadComplete(account, message);
                }
            }
        }
    }

    /**
     * Shares its name with the service-facing sendMessage overload but only notifies handlers,
     * through onDownloadAttachStart.
     */
    @Override
    public void sendMessage(Account account, Message message, WeakReference<Handler> handler)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler2 = (MailRequestHandler) ref.get();
                if (handler2 != null)
                {
                    handler2.onDownloadAttachStart(account, message);
                }
            }
        }
    }

    /**
     * Notifies handlers only, through onAttachProgressChange(Account, Message); nothing is saved
     * here.
     */
    @Override
    public void saveDraft(Account account, Message message, WeakReference<Handler> handler)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler2 = (MailRequestHandler) ref.get();
                if (handler2 != null)
                {
                    handler2.onAttachProgressChange(account, message);
                }
            }
        }
    }

    /**
     * Delivers the packed download status to each live handler's onDownloadAttachComplete.
     */
    @Override
    public void notifyAttachmentStatus(Account account, Message message, WeakReference<Handler> handler)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler2 = (MailRequestHandler) ref.get();
                if (handler2 != null)
                {
                    handler2.onDownloadAttachComplete(account, message);
                }
            }
        }
    }

    /**
     * Asks handlers to reload the body for the given message id and tag id.
     */
    public void notifyMailbodyReload(long messageId, long tagId)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.reloadMailbody(messageId, tagId);
                }
            }
        }
    }

    /**
     * Reports a related-attachment count for the id pair to each live handler.
     */
    public void notifyRelatedAttachmentDownloaded(long pairId1, long pairId2, int count)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onRelatedAttachmentDownloadComplete(pairId1, pairId2, count);
                }
            }
        }
    }

    /**
     * Reports the result of a remaining-content operation; onItemText is its only caller in this
     * class.
     */
    public void notifyRemainingComplete(long accountId, int operation, String message)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onGetRemainingComplete(accountId, operation, message);
                }
            }
        }
    }

    /**
     * Reached from the callback's onProgress.
     */
    public void notifyFetchMessageComplete(long accountId, int operation)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onFetchMessageComplete(accountId, operation);
                }
            }
        }
    }

    /**
     * Reached from the callback's onPairText.
     */
    public void notifyMailboxNotFound(long pairId1, long pairId2, String message)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onMailboxNotFound(pairId1, pairId2, message);
                }
            }
        }
    }

    /**
     * Reached from onPairCleared after the account lookup succeeds.
     */
    public void notifyMailboxInitComplete(Account account, long groupId)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onMailboxInitComplete(account, groupId);
                }
            }
        }
    }

    /**
     * Reached from the callback's setState.
     */
    public void notifySmtpServerStatusChange(int status)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onSmtpServerStatusChange(status);
                }
            }
        }
    }

    /**
     * Reached from the callback's onItemReset.
     */
    public void notifyBackgroundDownloadForward(long accountId, int disposition)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onBackgroundDownloadForward(accountId, disposition);
                }
            }
        }
    }

    /**
     * Only onMailboxUpdate calls this, and it holds the statusFlags lock while doing so, so the
     * handlers run under that lock.
     */
    private void notifySaveDraftComplete(String actokenName, long accountId)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onSaveDraftComplete(actokenName, accountId);
                }
            }
        }
    }

    /**
     * Delivers to onServerSearchComplete; the callback's onItemCount is the source.
     */
    @Override
    public void onFlagChanged(long accountId, int newFlags, int oldFlags, int dirty)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onServerSearchComplete(accountId, newFlags, oldFlags, dirty);
                }
            }
        }
    }

    /**
     * Delivers to each live handler's onManageFolderComplete.
     */
    @Override
    public void onNotify(long accountId, int status, long mailboxId, String protocol)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    handler.onManageFolderComplete(accountId, status, mailboxId, protocol);
                }
            }
        }
    }

    /**
     * Unlike the other notices, this one is posted: each handler gets a Message with what 214 and
     * the boxed account id. The message is handled later on that handler's own looper thread, not
     * on the caller's thread.
     */
    @Override
    public void onAccountRemoved(long accountId)
    {
        if (handlers.size() > 0)
        {
            Object[] handlerArray = handlers.toArray();
            for (Object object : handlerArray)
            {
                WeakReference<Handler> ref = (WeakReference<Handler>) object;
                MailRequestHandler handler = (MailRequestHandler) ref.get();
                if (handler != null)
                {
                    Message msg = handler.obtainMessage(214);
                    msg.obj = new Long(accountId);
                    msg.sendToTarget();
                }
            }
        }
    }

    /**
     * Removes by reference identity; the pruning notify loops call this.
     */
    public void removeHandler(WeakReference<Handler> handler)
    {
        handlers.remove(handler);
    }

    /**
     * Sends the account id and the mailbox id to the service's copyItem.
     */
    @Override
    public void loadMessages(long accountId, long mailboxId, WeakReference<Handler> handler)
    {
        IEmailService emailService = createServiceProxy(context);
        if (emailService != null)
        {
            try
            {
                emailService.copyItem(accountId, mailboxId);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service through hasItem. It returns false when the remote call fails, so a failure
     * reads the same as not syncing.
     */
    @Override
    public boolean isMailboxSyncing(long accountId)
    {
        IEmailService emailService = createServiceProxy(context);
        if (emailService != null)
        {
            try
            {
                return emailService.hasItem(accountId);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the service's lookupIds result, or null when the remote call fails.
     */
    @Override
    public long[] filterIds(long[] ids)
    {
        IEmailService emailService = createServiceProxy(context);
        if (emailService != null)
        {
            try
            {
                return emailService.lookupIds(ids);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sets the key to 1 until onMailboxUpdate clears it. Example: after onServerMessage on a key,
     * getServerStatus for it returns 1; after onMailboxUpdate on the same key, it returns 0.
     */
    @Override
    public void onServerMessage(String key)
    {
        synchronized (this.statusFlags)
        {
            this.statusFlags.setStatusFlag(key, 1);
        }
    }

    /**
     * Clears the flag and notifies inside one synchronized block, so a concurrent getServerStatus
     * waits and cannot see the cleared flag before handlers have heard onSaveDraftComplete.
     */
    @Override
    public void onMailboxUpdate(String key, long tagId)
    {
        synchronized (this.statusFlags)
        {
            this.statusFlags.setStatusFlag(key, 0);
            this.notifySaveDraftComplete(key, tagId);
        }
    }

    /**
     * Returns 0 for keys never set or already cleared.
     */
    @Override
    public int getServerStatus(String key)
    {
        synchronized (this.statusFlags)
        {
            return this.statusFlags.getStatusFlagValue(key);
        }
    }

    /**
     * Single callback shared by every proxy, created on first use.
     */
    private IEmailServiceCallback serviceCallback = null;

    /**
     * Created lazily with the first context passed; contexts passed in later calls are ignored.
     * ControllerCallback is an inner instance bound to this controller.
     */
    private IEmailServiceCallback getServiceCallback(Context context)
    {
        if (serviceCallback == null)
        {
            serviceCallback = new ControllerCallback(context);
        }

        return serviceCallback;
    }

    /**
     * Each call builds a new ServiceProxy with an explicit Intent naming ControllerService and the
     * shared callback, so every operation in this class goes through its own proxy object.
     */
    public IEmailService createServiceProxy(Context context)
    {
        Intent intent = new Intent(context, ControllerService.class);

        IEmailService emailService = new ServiceProxy(context, intent,
                getServiceCallback(context));

        return emailService;
    }
}
