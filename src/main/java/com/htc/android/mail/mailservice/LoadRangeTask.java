package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls sendMail for one message of an account, storing the reply in the
 * proxy's result field.
 */
class LoadRangeTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final long endTime;
    LoadRangeTask(ExchangeServiceProxy service, long accountId, long endTime) {
		this.service = service;
		this.accountId = accountId; this.endTime = endTime;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.sendMail( accountId, endTime); }
	}
