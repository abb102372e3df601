package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls cancelErrorNotification for one account; it produces no result.
 */
class ActivateAccountTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId;
    ActivateAccountTask(ExchangeServiceProxy service, long accountId) {
		this.service = service;
		this.accountId = accountId;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelErrorNotification(accountId); }
	}
