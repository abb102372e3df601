/*
 * Task that asks the bound service whether syncSource is enabled for accountId and stores the
 * Boolean in the proxy's result. isSyncSourceEnabled returns false when nothing was stored.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class IsSyncSourceEnabledCall implements TimedServiceProxy.Task {
	IsSyncSourceEnabledCall (ExchangeServiceProxy svc, long accountId, int syncSource) {
		this.service = svc;
		this.accountId = accountId;
		this.syncSource = syncSource;
	}

	@Override
	public void execute() throws RemoteException {
		service.result = ExchangeServiceProxy.remoteService.isSyncSourceEnabled(accountId, syncSource);
	}

	final ExchangeServiceProxy service;
	final long accountId;
	final int syncSource;
}
