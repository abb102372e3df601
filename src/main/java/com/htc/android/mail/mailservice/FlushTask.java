package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls stopAutoDiscover on the remote service; it produces no result.
 */
class FlushTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    FlushTask(ExchangeServiceProxy service) { this.service = service; }
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.stopAutoDiscover(); }
	}
