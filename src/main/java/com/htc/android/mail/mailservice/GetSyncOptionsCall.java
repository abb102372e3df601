/*
 * Task that fetches accountId's EASOptions from the bound service into the proxy's result;
 * getOptions returns them, or null if nothing was stored.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class GetSyncOptionsCall implements TimedServiceProxy.Task {
	GetSyncOptionsCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		service.result = ExchangeServiceProxy.remoteService.getOptions(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
