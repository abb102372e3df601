package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getExchangeAccountInfo for one account and stores the reply in the proxy's result
 * field.
 */
class GetByIdValueTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId;

	GetByIdValueTask(ExchangeServiceProxy service, long accountId)
	{
		this.service = service;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getExchangeAccountInfo(accountId);
	}
}
