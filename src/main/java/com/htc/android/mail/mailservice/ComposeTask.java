/*
 * Captures eight values at construction and forwards them in the same order when execute runs, so
 * the remote call happens only when the task is run, not when it is built.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that bundles every argument of fetchMailItem and stores the reply in the proxy's result
 * field.
 */
class ComposeTask implements TimedServiceProxy.Task  { 
    final ExchangeServiceProxy service;
    final long accountId; final String subject, body; final int type; final long time; final int limit; 
    final boolean fullSync;
    ComposeTask(ExchangeServiceProxy service, long accountId, String subject, String body, int type, long time, int limit, boolean fullSync) {
		this.service = service;
		this.accountId = accountId; this.subject=subject;this.body=body; this.type=type; this.time = time; this.limit=limit; this.fullSync = fullSync; 
	}
    /**
     * The call goes through the static remoteService while the reply is written to the instance
     * passed in, so remoteService must be non-null before execute runs.
     */
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.fetchMailItem( accountId, subject, body, type, time, limit, fullSync); }
	}
