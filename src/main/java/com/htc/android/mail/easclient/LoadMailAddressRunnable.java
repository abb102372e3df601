/*
 * Reads the mail address the setup wizard stored in shared preferences and derives a default
 * account name from it. It then posts ShowMailAddressRunnable to the UI thread to put that name in
 * the field.
 */
package com.htc.android.mail.easclient;

import android.text.TextUtils;

import com.htc.android.mail.util.SharedPreferencesUtil;

class LoadMailAddressRunnable
    implements Runnable
{

    final AccountNameSetting setting;

    @Override
    public void run()
    {
        String domain = null;
        String mailAddress = null;
        try
        {
            mailAddress = SharedPreferencesUtil.getStringValue(setting.context, "EASSetupWizard", "mailAddress", null);
            if (!TextUtils.isEmpty(mailAddress) && mailAddress != null)
            {
                // take the part after the last '@' as domain
                int atIndex = mailAddress.lastIndexOf("@");
                if (atIndex != -1 && atIndex + 1 < mailAddress.length())
                {
                    atIndex++;
                    domain = mailAddress.substring(atIndex);
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            domain = null;
        }
        // The domain is used only when isNameAvailable returns false for it. Otherwise a non-empty
        // address is used whole. With no address, accountName keeps its previous value.
        if (!TextUtils.isEmpty(domain) && !setting.isNameAvailable(domain))
            setting.accountName = domain;
        else
        if (!TextUtils.isEmpty(mailAddress))
            setting.accountName = mailAddress;
        setting.runOnUiThread(new ShowMailAddressRunnable(this));
    }

    LoadMailAddressRunnable(AccountNameSetting accountnamesetting)
    {
        setting = accountnamesetting;
    }
}
