package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that asks isAttachDownloading about a collection id in an account and stores the reply in the proxy's
 * result field.
 */
class LoadNameTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service; final long accountId; final String name;

	LoadNameTask(ExchangeServiceProxy service, long accountId, String name)
	{
		this.service = service;
		this.accountId = accountId;
		this.name = name;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.isAttachDownloading(accountId, name);
	}
}
