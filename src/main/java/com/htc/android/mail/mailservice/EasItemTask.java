/*
 * Wraps one registerCallback call as a TimedServiceProxy task; the callback given to the
 * constructor is passed unchanged when execute runs, and no result is stored.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EASEventCallback;

class EasItemTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final EASEventCallback item;

	EasItemTask(ExchangeServiceProxy service, EASEventCallback item)
	{
		this.service = service;
		this.item = item;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.registerCallback(item);
	}
}
