package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls deleteExchangeRemainDatas and stores the reply in the proxy's result field.
 */
class GetDefaultTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;

	GetDefaultTask(ExchangeServiceProxy service)
	{
		this.service = service;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.deleteExchangeRemainDatas();
	}
}
