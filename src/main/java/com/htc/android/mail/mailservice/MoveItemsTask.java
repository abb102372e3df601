/*
 * Wraps one moveItems call as a TimedServiceProxy task. The account id and move request are
 * captured at construction and sent together on execute, and the reply overwrites the proxy's
 * result field.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EASMoveItems;

class MoveItemsTask implements TimedServiceProxy.Task {
	final ExchangeServiceProxy service;
	final long accountId; final EASMoveItems items;

	MoveItemsTask(ExchangeServiceProxy service, long accountId, EASMoveItems items)
	{
		this.service = service;
		this.accountId = accountId;
		this.items = items;
	}

	@Override
	public void execute() throws RemoteException
	{
		service.result = ExchangeServiceProxy.remoteService.moveItems(accountId, items);
	}
}
