package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches isAnyAccountProvision and stores the reply in the proxy's result field.
 */
class GetStatusTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;

	GetStatusTask(ExchangeServiceProxy service)
	{
		this.service = service;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.isAnyAccountProvision();
	}
}
