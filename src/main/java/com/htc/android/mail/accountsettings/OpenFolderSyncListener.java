/*
 * Opens the folder sync settings for the URI the host was started with. It passes the
 * MaxEmailAgeFilter string from the arguments that AccountLoader loaded.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.preference.Preference;

import com.htc.android.mail.setting.FolderSyncSettings;

class OpenFolderSyncListener implements Preference.OnPreferenceClickListener
{
    final EasSettingFragment fragment;

    OpenFolderSyncListener(EasSettingFragment eassettingfragment)
    {
        fragment = eassettingfragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Intent intent = new Intent("android.intent.action.MAIN", fragment.host.getIntent2().getData(), fragment.context, FolderSyncSettings.class);
        // Bundle.getString returns null when the key is absent, so the extra may be null.
        intent.putExtra("MAX_FETCH_MAIL_DAY", fragment.arguments.getString("MaxEmailAgeFilter"));
        fragment.startActivityForResult(intent, 3004);
        return true;
    }
}
