/*
 * Handles a change to either sync-schedule preference: peakTimePref sets pendingAction to true,
 * and any other preference sets it to false.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.DeviceUtils;

class ModeChangeListener implements Preference.OnPreferenceChangeListener
{
    final EasSettingFragment fragment;

    ModeChangeListener(EasSettingFragment eassettingfragment)
    {
        fragment = eassettingfragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        EasSettingFragment eassettingfragment = fragment;
        boolean flag;
        if(preference == fragment.peakTimePref)
            flag = true;
        else
            flag = false;
        eassettingfragment.pendingAction = flag;
        // A non-numeric value throws NumberFormatException here. Both pending fields are kept, so
        // a value such as 2 can still be applied after request code 3010 returns.
        fragment.pendingValue = Integer.parseInt((String)obj);
        // Values 1 to 3 are applied only once the device check passes; otherwise a request is shown
        if(fragment.pendingValue != 1 && fragment.pendingValue != 2 && fragment.pendingValue != 3 || DeviceUtils.hasSyncPermission(fragment.context))
            fragment.setSyncSchedulePeak(fragment.pendingAction, fragment.pendingValue);
        else
            DeviceUtils.requestSyncPermission(fragment.getActivity(), true, 3010);
        // Returning false stops the preference from storing the value itself; only
        // setSyncSchedulePeak applies it.
        return false;
    }
}
