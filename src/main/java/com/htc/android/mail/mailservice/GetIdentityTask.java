package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getAggregatedProvisionDoc and stores the reply in the proxy's result field.
 */
class GetIdentityTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;

	GetIdentityTask(ExchangeServiceProxy service)
	{
		this.service = service;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getAggregatedProvisionDoc();
	}
}
