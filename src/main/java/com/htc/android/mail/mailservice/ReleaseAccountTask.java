package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls cancelSync for one account; it produces no result.
 */
class ReleaseAccountTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId;
    ReleaseAccountTask(ExchangeServiceProxy service, long accountId) {
		this.service = service;
		this.accountId = accountId;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelSync(accountId); }
	}
