/*
 * Opens the peak-time schedule screen for the fragment's account with a plain startActivity, so no
 * result comes back to the fragment.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.htc.android.mail.easclient.PeakTimeSetting;

class OpenPeakTimeListener implements Preference.OnPreferenceClickListener
{
    final EasSettingFragment fragment;

    OpenPeakTimeListener(EasSettingFragment eassettingfragment)
    {
        fragment = eassettingfragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Uri uri = Uri.parse((new StringBuilder()).append("content://").append("mail").append("/accounts/").append(fragment.accountId).toString());
        Intent intent = new Intent("android.intent.action.MAIN", uri, fragment.context, PeakTimeSetting.class);
        fragment.startActivity(intent);
        return true;
    }
}
