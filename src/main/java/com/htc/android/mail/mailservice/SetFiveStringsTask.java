package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that passes five strings in order to verifyServer and stores the reply in the
 * proxy's result field.
 */
class SetFiveStringsTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final String proj, cond, sortmap, prefix, suffix;

	SetFiveStringsTask(ExchangeServiceProxy service, String proj,
			String cond, String sortmap, String prefix, String suffix)
	{
		this.service = service;
		this.proj = proj;
		this.cond = cond;
		this.sortmap = sortmap;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	@Override
	public void execute() throws RemoteException
	{
		// All five arguments are Strings, so their order is not checked by the compiler.
		service.result = ExchangeServiceProxy.remoteService.verifyServer(proj,
				cond, sortmap, prefix, suffix);
	}
}
