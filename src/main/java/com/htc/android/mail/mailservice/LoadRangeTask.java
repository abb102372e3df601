package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that fetches getMailboxStatus for an account up to endTime, storing the reply in the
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
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.getMailboxStatus( accountId, endTime); }
	}
