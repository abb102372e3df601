/*
 * Wraps one getOofStatus call as a TimedServiceProxy task: the account id and text captured at
 * construction are passed in that order, and the reply lands in the proxy's result field.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

class LoadStringTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final String text;
    LoadStringTask(ExchangeServiceProxy service, long accountId, String text) {
		this.service = service;
		this.accountId = accountId; this.text = text;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.getOofStatus( accountId, text); }
	}
