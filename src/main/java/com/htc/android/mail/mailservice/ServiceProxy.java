/*
 * Client-side IEmailService that turns each interface call into a TimedServiceProxy.Task and hands
 * it to the inherited bindWithName together with a label. onServiceBound stores the remote
 * interface in service, which the action tasks in this package dereference when they execute, so
 * it must be set before any task runs. Void methods return right after runTask; hasItem, lookupIds
 * and getPimService also call waitForCompletion and then read the shared result field their task
 * wrote. The callback given at construction is registered on the remote side by the shown action
 * tasks before each forwarded call.
 */
package com.htc.android.mail.mailservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.htc.android.mail.Request;
import com.htc.android.mail.eassvc.pim.EASEventCallback;
import com.htc.android.mail.util.ICaller;

public class ServiceProxy extends TimedServiceProxy implements IEmailService {
    /**
     * Registered on the remote service by each shown action task except SetCallbackAction before
     * its forwarded call; final, so fixed for the proxy's lifetime.
     */
    final IEmailServiceCallback callback;
    /**
     * Null until onServiceBound runs; replaced on each later bind with the interface wrapped
     * around the new binder.
     */
    IEmailService service;
    /**
     * Shared slot written by the query tasks and read by hasItem, lookupIds and getPimService
     * after waitForCompletion; it starts null, and a null slot yields false or null from those
     * readers. It holds a Boolean, long[] or EASEventCallback depending on the task that wrote it.
     */
    Object result;

    public ServiceProxy(Context context, Intent intent, IEmailServiceCallback callback) {
        super(context, intent);
        this.result = null;
        this.callback = callback;
        return;
    }

    /**
     * Returns null: the proxy has no binder of its own and only forwards calls to the bound
     * service.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Binds to the service and runs the task once connected, under the given label.
     */
    private void runTask(Task task, String label) {
        bindWithName(task, label);
    }

    /**
     * Standard AIDL asInterface returns the local object when the binder lives in this process,
     * otherwise a proxy that marshals calls across processes.
     */
    @Override
    public void onServiceBound(IBinder binder) {
        this.service = IEmailService.Stub.asInterface(binder);
        return;
    }

    /**
     * Uses SetCallbackAction, which registers the given listener itself; the other shown tasks
     * register this proxy's callback instead.
     */
    @Override
    public void registerListener(IEmailServiceCallback listener) {
        SetCallbackAction task = new SetCallbackAction(this, listener);
        this.runTask(task, "setCallback");
        return;
    }

    @Override
    public void updateFlags(long accountId, int[] ids) {
        CheckRunningStatusAction task = new CheckRunningStatusAction(this, accountId, ids);
        this.runTask(task, "checkRunningCommandStatus");
        return;
    }

    @Override
    public void retryRequest(Request request) {
        RequestCommitTask task = new RequestCommitTask(this, request);
        this.runTask(task, "moveMail");
        return;
    }

    @Override
    public void sendRequest(Request request, boolean flag) {
        RequestMoveTask task = new RequestMoveTask(this, request, flag);
        this.runTask(task, "refreshOrCheckMoreMail");
        return;
    }

    @Override
    public void queueRequest(Request request) {
        RequestAddTask task = new RequestAddTask(this, request);
        this.runTask(task, "setReadStatus");
        return;
    }

    @Override
    public void cancelRequest(Request request) {
        RequestDeleteTask task = new RequestDeleteTask(this, request);
        this.runTask(task, "markStart");
        return;
    }

    @Override
    public void startRequest(Request request) {
        RequestDiscardTask task = new RequestDiscardTask(this, request);
        this.runTask(task, "deleteMail");
        return;
    }

    @Override
    public void unregisterListener(IEmailServiceCallback listener) {
        RemoveRequestTask task = new RemoveRequestTask(this, listener);
        this.runTask(task, "removeCallback");
        return;
    }

    @Override
    public void moveItem(long first, long second) {
        LongPairTask task = new LongPairTask(this, first, second);
        this.runTask(task, "deleteMailOnServer");
        return;
    }

    @Override
    public void deleteItem(long id) {
        LongTask task = new LongTask(this, id);
        this.runTask(task, "deleteMailOnServer");
        return;
    }

    /**
     * Example: moveItems(a, b, ids) builds a BackgroundFetchAction whose execute later calls
     * service.registerListener(callback) and then service.moveItems(a, b, ids) with the same array
     * reference.
     */
    @Override
    public void moveItems(long first, long second, long[] ids) {
        BackgroundFetchAction task = new BackgroundFetchAction(this, first, second, ids);
        this.runTask(task, "backgroundFetchAttachment");
        return;
    }

    @Override
    public void deleteItems(long[] ids) {
        CancelBackgroundAction task = new CancelBackgroundAction(this, ids);
        this.runTask(task, "cancelBackgroundAttachment");
        return;
    }

    @Override
    public void pauseRequest(Request request) {
        FetchAttachmentAction task = new FetchAttachmentAction(this, request);
        this.runTask(task, "fetchAttachment");
        return;
    }

    @Override
    public void resumeRequest(Request request) {
        FetchMultiAttachmentsAction task = new FetchMultiAttachmentsAction(this, request);
        this.runTask(task, "fetchMultiAttachments");
        return;
    }

    @Override
    public void syncRequest(Request request) {
        ServerSearchAction task = new ServerSearchAction(this, request);
        this.runTask(task, "serverSearch");
        return;
    }

    @Override
    public void fetchRequest(Request request) {
        ManageFolderAction task = new ManageFolderAction(this, request);
        this.runTask(task, "manageFolder");
        return;
    }

    @Override
    public void downloadRequest(Request request) {
        GetRemainingAction task = new GetRemainingAction(this, request);
        this.runTask(task, "getRemaining");
        return;
    }

    @Override
    public void markRead(long id) {
        SyncPendingAction task = new SyncPendingAction(this, id);
        this.runTask(task, "syncPendingRequest");
        return;
    }

    @Override
    public void copyItem(long first, long second) {
        FetchMailAgainAction task = new FetchMailAgainAction(this, first, second);
        this.runTask(task, "fetchMailAgain");
        return;
    }

    /**
     * Waits for the IsNeedToFetchAction to finish, then unboxes the Boolean it stored; a null
     * result gives false.
     */
    @Override
    public boolean hasItem(long id) {
        IsNeedToFetchAction task = new IsNeedToFetchAction(this, id);
        this.runTask(task, "isNeedToFetch");
        this.waitForCompletion();
        return this.result != null ? ((Boolean) this.result).booleanValue() : false;
    }

    /**
     * Returns the long[] that CheckNeedToFetchAction stored after waitForCompletion, or null when
     * nothing was stored.
     */
    @Override
    public long[] lookupIds(long[] ids) {
        CheckNeedToFetchAction task = new CheckNeedToFetchAction(this, ids);
        this.runTask(task, "checkNeedToFetch");
        this.waitForCompletion();
        return this.result != null ? ((long[]) this.result) : null;
    }

    /**
     * Same pattern with GetEasEventCallbackAction: the stored object is cast to EASEventCallback,
     * and null passes through.
     */
    @Override
    public EASEventCallback getPimService(long id) {
        GetEasEventCallbackAction task = new GetEasEventCallbackAction(this, id);
        this.runTask(task, "getEasEventCallback");
        this.waitForCompletion();
        return this.result != null ? ((EASEventCallback) this.result) : null;
    }

    @Override
    public void setState(long first, long second, int state) {
        SendMailAction task = new SendMailAction(this, first, second, state);
        this.runTask(task, "sendMail");
        return;
    }

    @Override
    public void cancel(long accountId) {
        AccountLongTask task = new AccountLongTask(this, accountId);
        this.runTask(task, "removeRequestWithAccountId");
        return;
    }

    @Override
    public void setStatus(long accountId, int command) {
        AccountLongIntTask task = new AccountLongIntTask(this, accountId, command);
        this.runTask(task, "removeRequestWithAccountIdAndCommand");
        return;
    }

    @Override
    public void linkItems(long accountId, long mailboxId) {
        AccountTwoLongTask task = new AccountTwoLongTask(this, accountId, mailboxId);
        this.runTask(task, "removeRequestWithAccountIdAndMailboxId");
        return;
    }

    @Override
    public void sendMessage(Request request, boolean flag) {
        RequestBooleanTask task = new RequestBooleanTask(this, request, flag);
        this.runTask(task, "removeRequestWithRequest");
        return;
    }

    @Override
    public void registerCallback(ICaller caller) {
        AccountInfoTask task = new AccountInfoTask(this, caller);
        this.runTask(task, "stopRequest");
        return;
    }
}
