package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getServerProtocol for one account and stores the reply in the proxy's result field.
 */
class LoadKeyTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId;

	LoadKeyTask(ExchangeServiceProxy service, long accountId)
	{
		this.service = service;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getServerProtocol(accountId);
	}
}
