/*
 * Defers one getAttachment call until execute is invoked, so its eight values are fixed when the
 * task is built and the remote call is made only later.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that bundles every argument of getAttachment and stores the reply in the proxy's result
 * field.
 */
class SyncRequestTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    /**
     * Execute passes these in exactly their declared order, so a new parameter must go into the
     * fields, the constructor and the call at the matching position.
     */
    final long accountId, startTime, endTime; final String folder, name; final boolean fullSync; final int count, limit;
    SyncRequestTask(ExchangeServiceProxy service, long accountId, long startTime, long endTime, String folder, String name, boolean fullSync, int count, int limit) {
		this.service = service;
		this.accountId=accountId; this.startTime = startTime; this.endTime=endTime; this.folder=folder; this.name=name; this.fullSync=fullSync; this.count=count; this.limit=limit;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.getAttachment( accountId, startTime, endTime, folder, name, fullSync, count, limit); }
	}
