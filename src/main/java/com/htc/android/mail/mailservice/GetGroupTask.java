/*
 * Wraps a no-argument getErrorCode call as a TimedServiceProxy task, leaving the reply in the
 * proxy's shared result field.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class GetGroupTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;

	GetGroupTask(ExchangeServiceProxy service)
	{
		this.service = service;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getErrorCode();
	}
}
