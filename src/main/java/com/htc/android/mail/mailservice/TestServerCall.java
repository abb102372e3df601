package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;

/**
 * Calls testServer with the account and accountId. Note that the constructor takes account
 * before accountId.
 */
class TestServerCall implements TimedServiceProxy.Task {
	TestServerCall (ExchangeServiceProxy svc, ExchangeAccount account, long accountId) {
		this.service = svc;
		this.account = account;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		// The int is stored boxed. The proxy returns 0 if the call left result null.
		service.result = ExchangeServiceProxy.remoteService.testServer(account, accountId);
	}

	/**
	 * The argument order matches testServer, not the constructor, so keep the two in step when
	 * editing.
	 */
	final ExchangeServiceProxy service;
	final ExchangeAccount account;
	final long accountId;
}
