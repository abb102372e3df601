/*
 * Task that reads accountId's schedule option from the bound service into the proxy's result,
 * which getScheduleOption unboxes, or replaces with 0.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class GetScheduleOptionCall implements TimedServiceProxy.Task {
	GetScheduleOptionCall (ExchangeServiceProxy svc, long accountId) {
		this.service = svc;
		this.accountId = accountId;
	}

	@Override
	public void execute() throws RemoteException {
		service.result = ExchangeServiceProxy.remoteService.getScheduleOption(accountId);
	}

	final ExchangeServiceProxy service;
	final long accountId;
}
