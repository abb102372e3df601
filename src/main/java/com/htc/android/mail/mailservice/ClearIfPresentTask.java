package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls cancelSyncSource only when getMailboxRefreshing returns a non-null value for the account.
 */
class ClearIfPresentTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final int code;
    ClearIfPresentTask(ExchangeServiceProxy service, long accountId, int code) {
		this.service = service;
		this.accountId = accountId; this.code = code;
	}
    @Override
    public void execute() throws RemoteException { if( ExchangeServiceProxy.remoteService.getMailboxRefreshing(accountId) != null )
    									ExchangeServiceProxy.remoteService.cancelSyncSource( accountId, code); }
	}
