/*
 * Wraps one updateAccount call as a TimedServiceProxy task. The account id and account object are
 * captured at construction and passed in that order on execute, and nothing is written to the
 * proxy's result field.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;

class UpdateAccountTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId; final ExchangeAccount account;

	UpdateAccountTask(ExchangeServiceProxy service, long accountId, ExchangeAccount a)
	{
		this.service = service;
		this.accountId = accountId; this.account = a;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.updateAccount(accountId, account);
	}
}
