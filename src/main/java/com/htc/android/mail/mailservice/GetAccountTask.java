package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getMailboxRefreshing for one account and stores the reply in the proxy's result field.
 */
class GetAccountTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId;

	GetAccountTask(ExchangeServiceProxy service, long accountId)
	{
		this.service = service;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getMailboxRefreshing(accountId);
	}
}
