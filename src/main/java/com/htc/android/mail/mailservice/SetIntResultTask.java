package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getErrorMessage for an account and integer value, storing the reply in the
 * proxy's result field.
 */
class SetIntResultTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId; final int value;

	SetIntResultTask(ExchangeServiceProxy service, long accountId,
			int value)
	{
		this.service = service;
		this.accountId = accountId;
		this.value = value;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.getErrorMessage(accountId,
				value);
	}
}
