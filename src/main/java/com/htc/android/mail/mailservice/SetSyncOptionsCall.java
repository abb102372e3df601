/*
 * Task that sends options for accountId to the bound service and writes nothing to result, so
 * setOptions only waits for it and returns nothing.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EASOptions;

class SetSyncOptionsCall implements TimedServiceProxy.Task {
	SetSyncOptionsCall (ExchangeServiceProxy svc, long accountId, EASOptions options) {
		this.service = svc;
		this.accountId = accountId;
		this.options = options;
	}

	@Override
	public void execute() throws RemoteException {
		ExchangeServiceProxy.remoteService.setOptions(accountId, options);
	}

	final ExchangeServiceProxy service;
	final long accountId;
	final EASOptions options;
}
