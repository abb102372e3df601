/*
 * Wraps one searchGal call as a TimedServiceProxy task; the two strings are passed in constructor
 * order, and the reply is stored in the proxy's result field.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class TwoStringTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final String name, sync;

	TwoStringTask(ExchangeServiceProxy service, String name, String sync)
	{
		this.service = service;
		this.name = name;
		this.sync = sync;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService
				.searchGal(name, sync);
	}
}
