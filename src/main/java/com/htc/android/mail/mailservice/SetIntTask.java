package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that asks isSyncSourceRunning about an account and integer value, storing the reply in the
 * proxy's result field.
 */
class SetIntTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId; final int value;

	SetIntTask(ExchangeServiceProxy service, long accountId, int value)
	{
		this.service = service;
		this.accountId = accountId;
		this.value = value;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.isSyncSourceRunning(accountId,
				value);
	}
}
