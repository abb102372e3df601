/*
 * Wraps one submitOofRequest call as a TimedServiceProxy task. The constructor stores the account
 * id and request object, and execute sends both to the proxy's static remote service and writes
 * the reply into the proxy's shared result field.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EASOofRequest;

class OofRequestTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final long accountId; final EASOofRequest request;
    OofRequestTask(ExchangeServiceProxy service, long accountId, EASOofRequest request) {
		this.service = service;
		this.accountId = accountId; this.request = request;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.submitOofRequest(accountId, request); }
	}
