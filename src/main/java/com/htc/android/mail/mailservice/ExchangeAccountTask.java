/*
 * Wraps one applyPolicy call as a TimedServiceProxy task; execute passes the stored account object
 * to the proxy's static remote service and stores no result.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;

class ExchangeAccountTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service; final ExchangeAccount account;

	ExchangeAccountTask(ExchangeServiceProxy service, ExchangeAccount a)
	{
		this.service = service;
		this.account = a;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.applyPolicy(account);
	}
}
