/*
 * Task that asks the bound service whether accountId is busy. isBusy waits for it and treats a
 * missing answer as false.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class IsBusyCall implements TimedServiceProxy.Task {
	IsBusyCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// Stores the Boolean for isBusy to read back.
		service.result = ExchangeServiceProxy.remoteService.isBusy(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
