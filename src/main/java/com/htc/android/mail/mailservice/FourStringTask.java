package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that passes four strings in order to autoDiscover and stores the reply in the proxy's
 * result field.
 */
class FourStringTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final String proj, cond, sortmap, prefix;

	FourStringTask(ExchangeServiceProxy service, String proj, String cond, String sortmap, String prefix)
	{
		this.service = service;
		this.proj = proj;
		this.cond = cond;
		this.sortmap = sortmap;
		this.prefix = prefix;
	}

	@Override
	public void execute() throws RemoteException
	{
		// All four arguments are Strings, so their order is not checked by the compiler.
		service.result = ExchangeServiceProxy.remoteService.autoDiscover(proj, cond,
				sortmap, prefix);
	}
}
