package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Calls getLongSetting on the remote service for accountName and stores the boxed long for
 * getLongSetting's caller to read.
 */
class GetAccountIdCall implements TimedServiceProxy.Task {
	GetAccountIdCall (ExchangeServiceProxy svc, String accountName) {
		this.service = svc;
		this.accountName = accountName;
	}

	@Override
	public void execute() throws RemoteException {
		// Autoboxes the long into result. The proxy then reads it back as a Long.
		service.result = ExchangeServiceProxy.remoteService.getLongSetting(accountName);
	}

	final ExchangeServiceProxy service;
	final String accountName;
}
