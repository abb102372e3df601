package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Calls syncTasks with the flag for accountId and stores the Boolean outcome in result.
 */
class MailboxSync implements TimedServiceProxy.Task {
	MailboxSync (ExchangeServiceProxy svc, long accountId, boolean flag) {
		this.service = svc;
		this.accountId = accountId;
		this.flag = flag;
	}

	@Override
	public void execute() throws RemoteException {
		// The outcome is written into service.result, since execute returns nothing; the caller
		// reads it from there.
		service.result = ExchangeServiceProxy.remoteService.syncTasks(accountId, flag);
	}

	final ExchangeServiceProxy service;
	final long accountId;
	final boolean flag;
}
