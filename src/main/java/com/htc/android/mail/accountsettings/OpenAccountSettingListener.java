/*
 * Opens the Exchange account settings screen for the fragment's account, outside wizard mode and
 * tagged with the fragment's fromWhere value.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.htc.android.mail.easclient.ExchangeAccountSetting;

class OpenAccountSettingListener implements Preference.OnPreferenceClickListener
{
    final EasSettingFragment fragment;

    OpenAccountSettingListener(EasSettingFragment eassettingfragment)
    {
        fragment = eassettingfragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Uri uri = Uri.parse((new StringBuilder()).append("content://").append("mail").append("/accounts/").append(fragment.accountId).toString());
        Intent intent = new Intent("android.intent.action.MAIN", uri, fragment.context, ExchangeAccountSetting.class);
        intent.putExtra("intent.eas.mode.wizard", false);
        intent.putExtra("intent.eas.from_where", fragment.fromWhere);
        // This uses request code 3004, the same code OpenFolderSyncListener uses.
        fragment.startActivityForResult(intent, 3004);
        return false;
    }
}
