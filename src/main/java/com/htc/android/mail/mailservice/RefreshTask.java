package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls cancelGALSearch on the remote service; it produces no result.
 */
class RefreshTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    RefreshTask(ExchangeServiceProxy service) { this.service = service; }
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.cancelGALSearch(); }
	}
