/*
 * Wraps one unregisterCallback call as a TimedServiceProxy task; execute hands the stored callback
 * to the proxy's static remote service and stores no result.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EASEventCallback;

class EasItemDeleteTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final EASEventCallback item;

	EasItemDeleteTask(ExchangeServiceProxy service, EASEventCallback item)
	{
		this.service = service;
		this.item = item;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.unregisterCallback(item);
	}
}
