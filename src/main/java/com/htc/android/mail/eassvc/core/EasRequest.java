package com.htc.android.mail.eassvc.core;

import android.os.Bundle;
import android.os.ConditionVariable;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;

/**
 * One piece of work for the RequestController. A request with command 0 syncs the source of the
 * given type (1 contacts, 2 calendar, 3 mail, 4 tasks); any other command is an ActiveSync
 * operation (see RequestController). The controller fills result (and response, the value the
 * caller reads) and opens completion, when set, once the request is done.
 */
public class EasRequest {
    /**
     * -1 until set, meaning no account.
     */
    public long accountId = -1L;
    public ExchangeSyncSources syncSources;
    public int type;
    public int command;
    public Bundle params;
    /** Higher runs first; equal priorities run in request order. */
    public int priority;
    /** Who asked: 3 the app's binder. */
    public int origin;
    /** 3 for a scheduled sync, -3 for one the user asked for. */
    public int order;
    public long requestTime;
    /**
     * Can be null. When set, it is opened once the request is done, so a caller can block on it.
     */
    public ConditionVariable completion;
    public RequestController.ResultHolder result;
    public Object response;
    /**
     * Volatile so a write from one thread is seen by others without a lock.
     */
    volatile boolean cancelled;

    @Override
    public String toString() {
        return "EasRequest[account=" + accountId + ", type=" + type + ", command=" + command + "]";
    }
}
