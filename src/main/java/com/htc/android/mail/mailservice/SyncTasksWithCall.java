package com.htc.android.mail.mailservice;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Calls syncTasksWith with the flag and the bundle for accountId and stores the Boolean outcome
 * in result.
 */
class SyncTasksWithCall implements TimedServiceProxy.Task {
	/**
	 * The bundle is kept as given and passed on unchanged when execute runs.
	 */
	SyncTasksWithCall (ExchangeServiceProxy svc, long accountId, boolean flag, Bundle bundle) {
		this.service = svc;
		this.accountId = accountId;
		this.flag = flag;
		this.bundle = bundle;
	}

	@Override
	public void execute() throws RemoteException {
		// The outcome is left in service.result, since execute has no return value.
		service.result = ExchangeServiceProxy.remoteService.syncTasksWith(accountId, flag, bundle);
	}

	final ExchangeServiceProxy service;
	final long accountId;
	final boolean flag;
	final Bundle bundle;
}
