/*
 * Task with no arguments that fetches the service's progress value into the proxy's result;
 * getProgressing returns 0 if nothing was stored.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class GetProgressingCall implements TimedServiceProxy.Task {
	GetProgressingCall (ExchangeServiceProxy svc) {
		this.service = svc;
	}

	@Override
	public void execute() throws RemoteException {
		// Autoboxed int for getProgressing to unbox.
		service.result = ExchangeServiceProxy.remoteService.getProgressing();
	}

	final ExchangeServiceProxy service;
}
