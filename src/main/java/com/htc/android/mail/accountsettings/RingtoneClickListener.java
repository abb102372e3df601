/*
 * Ringtone row tap handler. It asks the host MiscSettings activity for READ_EXTERNAL_STORAGE,
 * passing a RingtonePickerTask with code 11 that can open the sound picker. When requestPermission
 * returns true, the picker is started here at once.
 */
package com.htc.android.mail.accountsettings;

import android.Manifest;
import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.htc.android.mail.setting.MiscSettings;

import java.lang.ref.WeakReference;

class RingtoneClickListener implements Preference.OnPreferenceClickListener 
{
	final AccountDetailFragment2 mFragment;
	
	RingtoneClickListener(AccountDetailFragment2 fragment)
	{
		mFragment = fragment;
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) {

		AccountDetailFragment2.RingtonePickerTask runnable = mFragment.new RingtonePickerTask(new WeakReference<PreferenceFragment>(mFragment), 11);
		//apply for permission
		MiscSettings activityCompat = (MiscSettings)mFragment.getActivity();
		if(activityCompat.requestPermission(new WeakReference<Activity>(mFragment.getActivity()), Manifest.permission.READ_EXTERNAL_STORAGE, 3, runnable))
			mFragment.startSoundPicker(mFragment);
		return true;
	}
}
