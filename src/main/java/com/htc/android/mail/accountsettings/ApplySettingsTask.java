/*
 * Applies a new sync-when-open choice. When the fragment has loaded its account, the flag is set
 * on that account and the account is disconnected. The flag is then stored in shared preferences
 * for the accountId given at construction, which happens even when no account is loaded.
 */
package com.htc.android.mail.accountsettings;

import com.htc.android.mail.util.SharedPreferencesUtil;

class ApplySettingsTask implements Runnable
{
    final EasSettingFragment fragment;
    final boolean enabled;
    final long accountId;

    ApplySettingsTask(EasSettingFragment eassettingfragment, boolean flag, long l)
    {
        fragment = eassettingfragment;
        enabled = flag;
        accountId = l;
    }

    @Override
    public void run()
    {
        if(fragment.account != null)
        {
            fragment.account.setEnabled(enabled);
            fragment.account.disconnect();
        }
        SharedPreferencesUtil.setSyncWhenOpen(fragment.context, accountId, enabled);
    }
}
