package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that passes an account, an integer and a text value to cancelMailOperation; it produces no
 * result.
 */
class RunIntStringTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final int code; final String text;
    RunIntStringTask(ExchangeServiceProxy service, long accountId, int code, String text) {
		this.service = service;
		this.accountId = accountId; this.code = code; this.text = text;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelMailOperation( accountId, code, text); }
	}
