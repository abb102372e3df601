package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that passes a string value for an account to applySSLCertificate; it produces no result.
 */
class SetStringTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId; final String value;

	SetStringTask(ExchangeServiceProxy service, long accountId, String value)
	{
		this.service = service;
		this.accountId = accountId;
		this.value = value;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.applySSLCertificate(accountId, value);
	}
}
