/*
 * Passes a background-sync checkbox toggle to ReceiveSendSettingFragment.onCheckStateChanged, then
 * returns true so the checkbox keeps its new state.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

class BackgroundSyncChangeListener implements Preference.OnPreferenceChangeListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	BackgroundSyncChangeListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		Boolean checked = (Boolean) newValue;
		mOwner.onCheckStateChanged(checked);
		return true;
	}

}
