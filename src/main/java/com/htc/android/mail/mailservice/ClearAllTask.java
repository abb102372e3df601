package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls stopTestServer on the remote service; it produces no result.
 */
class ClearAllTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    ClearAllTask(ExchangeServiceProxy service) { this.service = service; }
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.stopTestServer(); }
	}
