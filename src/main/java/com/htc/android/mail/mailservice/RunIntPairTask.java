package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that passes an account and two integers to cancelSyncSourceByMode; it produces no result.
 */
class RunIntPairTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final int first,second;
    RunIntPairTask(ExchangeServiceProxy service, long accountId, int first, int second) {
		this.service = service;
		this.accountId = accountId; this.first=first; this.second=second;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelSyncSourceByMode( accountId, first, second); }
	}
