/*
 * Deletes, through the service, every listed account whose version is not 1 and whose device
 * password is enabled. It then drops all pending requests and stops the service.
 */
package com.htc.android.mail.eassvc;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.util.EasLog;

class DeleteAccountRunnable implements Runnable {
    final EASAppSvc.SyncThread accountDeleter;
    DeleteAccountRunnable(EASAppSvc.SyncThread accountDeleter) {
        this.accountDeleter = accountDeleter;
    }

    @Override
    public void run() {
        EASAppSvc.accountList.getAccounts();
        for (Long accountId : EASAppSvc.accountList.getAccountIds()) {
            ExchangeSyncSources acs = EASAppSvc.accountList.getAccountById(accountId);
            if(acs != null) {
                EasLog.notice("EASAppSvc", acs, "ACTION_DELETE_ACCOUNT " + accountId + ", hadPasswordPolicy=" + acs.isDevicePasswordEnabled());
                // Version 1 accounts are skipped, whatever their password setting.
                if (acs.account.version != 1) {
                    if(acs.isDevicePasswordEnabled()) {
                        // A failure for one account is caught, so the loop goes on and the service
                        // is still stopped.
                        try{
                            accountDeleter.service.deleteExchangeAccount2(acs.account.accountId, false, (ExchangeSyncSources) null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        accountDeleter.removeAllRequests();
        accountDeleter.service.stopService();
    }
}
