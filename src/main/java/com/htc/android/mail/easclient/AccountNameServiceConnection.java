/*
 * Receives the bind callbacks for the EAS PIM service for an AccountNameSetting screen and stores
 * the resulting service interface in that screen's easService field. On disconnect it clears the
 * field. The screen's activityDestroyed flag is checked first, so a connection that arrives after
 * teardown is only logged and never stored.
 */
package com.htc.android.mail.easclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

class AccountNameServiceConnection implements ServiceConnection
{
    final AccountNameSetting accountNameSetting;

    AccountNameServiceConnection(AccountNameSetting mailSetting)
    {
        this.accountNameSetting = mailSetting;
    }

    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        if(AccountNameSetting.debugBuild)
            EasLog.info("AccountNameSetting", "onServiceConnected");
        if(accountNameSetting.activityDestroyed)
            EasLog.warn("AccountNameSetting", "onServiceConnected: activity is already destroyed.");
        else
            accountNameSetting.easService = EasPimService.EasPimServiceStub.asInterface(ibinder);
    }

    public void onServiceDisconnected(ComponentName componentname)
    {
        if(AccountNameSetting.debugBuild)
            EasLog.info("AccountNameSetting", "onServiceDisconnected");
        // Cleared on disconnect, so easService stays null until the next onServiceConnected.
        accountNameSetting.easService = null;
    }
}
