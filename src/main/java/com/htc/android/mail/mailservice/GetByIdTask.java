package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getAccountInfo for one account id and stores the reply in the proxy's result
 * field.
 */
class GetByIdTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId;

	GetByIdTask(ExchangeServiceProxy service, long accountId)
	{
		this.service = service;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getAccountInfo(accountId);
	}
}
