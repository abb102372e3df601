package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that calls setDefaultSyncMailbox for the given ids of one account; it produces no result.
 */
class IdsTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	/**
	 * The ids array is kept by reference, so later changes by the caller reach the remote call.
	 */
	final long accountId; final String[] ids;

	IdsTask(ExchangeServiceProxy service, long accountId, String[] ids)
	{
		this.service = service;
		this.accountId = accountId; this.ids = ids;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.setDefaultSyncMailbox(accountId, ids);
	}
}
