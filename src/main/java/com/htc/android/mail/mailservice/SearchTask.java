/*
 * Wraps one searchMail call as a TimedServiceProxy task; the search element is the only argument,
 * and the reply is written to the proxy's result field for the caller to collect.
 */
package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EASMailSearchElement;

class SearchTask implements TimedServiceProxy.Task  {
    final ExchangeServiceProxy service;
    final EASMailSearchElement search;
    SearchTask(ExchangeServiceProxy service, EASMailSearchElement search) {
		this.service = service;
		this.search = search;
	}
    @Override
    public void execute() throws RemoteException { service.result = ExchangeServiceProxy.remoteService.searchMail(search); }
	}
