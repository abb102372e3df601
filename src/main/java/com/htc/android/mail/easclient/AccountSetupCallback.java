/*
 * Turns the result of an AccountManager account-creation request into a message for the setup
 * screen's handler. The result Bundle carries an int result code and a long account id. A thrown
 * or null result becomes code -1 with id -1. Code -6 sends message 2. Codes of zero or above, and
 * -20, send message 1 with the id in obj. Every other code sends message 0 with the code in arg1
 * and the id in obj. Last, the owning task's running flag is cleared.
 */
package com.htc.android.mail.easclient;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Message;

import com.htc.android.mail.eassvc.util.EasLog;

class AccountSetupCallback
    implements AccountManagerCallback<Bundle>
{

    final AccountNameSetting.AddAccountThread setupTask;

    @Override
    public void run(AccountManagerFuture<Bundle> accountmanagerfuture)
    {
        if (AccountNameSetting.debugBuild)
            EasLog.info("AccountNameSetting", "callback: finish account setup");
        Bundle bundle;
        try
        {
            bundle = accountmanagerfuture.getResult();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            bundle = null;
        }
        // A thrown getResult and a null Bundle end up the same way: the substitute Bundle gives
        // code -1, which falls to the message-0 branch with arg1 -1 and obj -1.
        if (bundle == null)
        {
            bundle = new Bundle();
            bundle.putInt("extra.htc.eas.result", -1);
            bundle.putLong("extra.htc.eas.account_id", -1L);
        }
        int i = bundle.getInt("extra.htc.eas.result");
        long l = bundle.getLong("extra.htc.eas.account_id");
        if (i == -6)
        {
            setupTask.outer.handler.sendEmptyMessage(2);
        } else
        {
            if (i >= 0 || i == -20)
            {
                Message message = new Message();
                message.what = 1;
                message.obj = Long.valueOf(l);
                setupTask.outer.handler.sendMessage(message);
            } else
            {
                Message message2 = new Message();
                message2.what = 0;
                message2.arg1 = i;
                message2.obj = Long.valueOf(l);
                setupTask.outer.handler.sendMessage(message2);
            }
        }
        // Cleared on every path, failures included, since it sits after all the branches.
        setupTask.running = false;
    }

    AccountSetupCallback(AccountNameSetting.AddAccountThread addaccountthread)
    {
        setupTask = addaccountthread;
    }
}
