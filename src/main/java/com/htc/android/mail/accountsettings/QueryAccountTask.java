/*
 * Reads whether the account refreshes when opened and hands the result to the fragment's handler
 * as message 2.
 */
package com.htc.android.mail.accountsettings;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.eassvc.util.EasLog;

class QueryAccountTask implements Runnable
{
    final EasSettingFragment fragment;
    final long accountId;

    QueryAccountTask(EasSettingFragment eassettingfragment, long l)
    {
        fragment = eassettingfragment;
        accountId = l;
    }
    @Override
    public void run()
    {
        Account account = AccountPool.accountLookup.getAccount(fragment.context, accountId);
        if(account != null)
        {
            boolean flag = account.isRefreshWhenOpen(fragment.context);
            // The Boolean rides in Message.obj, and SettingsMessageHandler casts it back for
            // enableSyncWhenOpen.
            fragment.messageHandler.sendMessage(fragment.messageHandler.obtainMessage(2, Boolean.valueOf(flag)));
        } else
        {
            // When the account is missing, no message is sent, so the sync-when-open UI keeps its
            // current state.
            EasLog.errorForAccount(fragment.tag, accountId, (new StringBuilder()).append("Can not retrieve account: ").append(accountId).toString());
        }
    }
}
