package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getAccountCount and stores the reply in the proxy's result field.
 */
class GetDefaultsTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;

	GetDefaultsTask(ExchangeServiceProxy service)
	{
		this.service = service;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getAccountCount();
	}
}
