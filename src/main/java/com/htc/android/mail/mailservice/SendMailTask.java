package com.htc.android.mail.mailservice;

import android.os.RemoteException;

/**
 * Task that passes an account, collection, item and response to meetingResp; it produces no result.
 */
class SendMailTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final String folderId, name; final int count;
    SendMailTask(ExchangeServiceProxy service, long accountId, String folderId, String name, int count) {
		this.service = service;
		this.accountId = accountId; this.folderId = folderId; this.name = name; this.count = count;
	}
    @Override
    public void execute() throws RemoteException { ExchangeServiceProxy.remoteService.meetingResp(accountId, folderId, name, count); }
	}
