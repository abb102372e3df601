/*
 * Task that asks the bound service for accountId's last sync infos and leaves the list in the
 * proxy's result, where getLastSyncInfos casts it.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class GetLastSyncInfoCall implements TimedServiceProxy.Task {
	GetLastSyncInfoCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		service.result = ExchangeServiceProxy.remoteService.getLastSyncInfos(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
