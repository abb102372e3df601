package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls cancelSearchGlobalMail for one account; it produces no result.
 */
class PurgeAccountTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId;
    PurgeAccountTask(ExchangeServiceProxy service, long accountId) {
		this.service = service;
		this.accountId = accountId;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelSearchGlobalMail(accountId); }
	}
