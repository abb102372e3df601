package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls resetDevicePolicy on the remote service; it produces no result.
 */
class CloseTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;

	CloseTask(ExchangeServiceProxy service)
	{
		this.service = service;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.resetDevicePolicy();
	}
}
