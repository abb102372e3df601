package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches isSupportSearchOnServer for one account and stores the reply in the proxy's result
 * field.
 */
class GetBoxTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId;

	GetBoxTask(ExchangeServiceProxy service, long accountId)
	{
		this.service = service;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.isSupportSearchOnServer(accountId);
	}
}
