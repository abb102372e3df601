/*
 * Asks AccountBuilder whether account sync is supported and stores the answer in syncSupported. It
 * then posts StateUpdateRunnable with runOnUiThread, after the write, so the posted step reads the
 * new value.
 */
package com.htc.android.mail.easclient;

import com.htc.android.mail.eassvc.util.AccountBuilder;

class AccountStateLoader
    implements Runnable
{

    final AccountNameSetting setting;

    @Override
    public void run()
    {
        setting.syncSupported = AccountBuilder.isAccountSyncSupported(setting.context);
        setting.runOnUiThread(new StateUpdateRunnable(this));
    }

    AccountStateLoader(AccountNameSetting accountnamesetting)
    {
        setting = accountnamesetting;
    }
}
