/*
 * Builds a new account list through the service's createExchangeSources2 and then deletes, through
 * the service, every account found there. Each delete gets that account's own sources object.
 */
package com.htc.android.mail.eassvc;

import com.htc.android.mail.eassvc.account.ExchangeAccountList;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;

import java.util.Vector;

    class ServiceRequestThread extends Thread {
        final EASAppSvc service;
        ServiceRequestThread(EASAppSvc service) {
            this.service = service;
        }
        @Override
        public void run() {
            ExchangeAccountList eal = new ExchangeAccountList();
            // A new list is filled on each run, so only the accounts found now are deleted.
            service.createExchangeSources2(eal, service.callback, true);
            Vector<ExchangeSyncSources> accounts = eal.getAccounts();
            if(accounts.size() != 0) {
                for (ExchangeSyncSources ess : accounts) {
                    service.deleteExchangeAccount2(ess.account.accountId, false, ess) ;
                }
            }
        }
    }
