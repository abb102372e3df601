package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls cancelOof for one account; it produces no result.
 */
class StopAccountTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId;
    StopAccountTask(ExchangeServiceProxy service, long accountId) {
		this.service = service;
		this.accountId = accountId;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelOof(accountId); }
	}
