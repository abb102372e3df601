/*
 * Handles the play-sound checkbox. It sets the checkbox to the new value, enables or disables the
 * ringtone row to match, and saves 1 or 0 through savePlaySound on the account captured at bind
 * time. It returns true.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.Account;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;

class SoundNotifyChangeListener implements Preference.OnPreferenceChangeListener 
{
	final AccountDetailFragment2 mFragment;
	final Account mAccount;
	
	SoundNotifyChangeListener(AccountDetailFragment2 fragment, Account account)
	{
		mFragment = fragment;
		mAccount = account;
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		Boolean boo = (Boolean) value;
		((HtcCheckBoxPreference) mFragment.mPreferenceScreen.findPreference("account_detail_play_notify_sound")).setChecked(boo);
		mFragment.setRingtoneEnabled(boo);
		mFragment.savePlaySound(mAccount, boo);
		return true;
	}
}
