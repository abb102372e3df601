package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that empties one folder of an account through emptyFolderContents; it produces
 * no result.
 */
class SetFlagTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId; final String folderId; final boolean enabled;

	SetFlagTask(ExchangeServiceProxy service, long accountId, String folderId, boolean enabled)
	{
		this.service = service;
		this.accountId = accountId;
		this.folderId = folderId;
		this.enabled = enabled;
	}

	@Override
	public void execute() throws RemoteException
	{
		ExchangeServiceProxy.remoteService.emptyFolderContents(accountId, folderId,
				enabled);
	}
}
