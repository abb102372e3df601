/*
 * Handles the master email-notification checkbox. It sets the row to the new value and enables or
 * disables the play-sound, ringtone and vibrate rows to match. It then saves 1 or 0 through
 * saveEmailNotify on the account captured when the fragment bound its rows.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.Account;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;

class EmailNotifyChangeListener implements Preference.OnPreferenceChangeListener 
{
	final AccountDetailFragment2 mFragment;
	final Account mAccount;
	
	EmailNotifyChangeListener(AccountDetailFragment2 fragment, Account account)
	{
		mFragment = fragment;
		mAccount = account;
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		Boolean boo = (Boolean) value;
		((HtcCheckBoxPreference) mFragment.mPreferenceScreen.findPreference("account_detail_email_notifications")).setChecked(boo);
		mFragment.setPlaySoundEnabled(boo);
		mFragment.setRingtoneEnabled(boo);
		mFragment.setVibrateEnabled(boo);
		mFragment.saveEmailNotify(mAccount, boo);
		// Returning true lets the preference accept the new value as well.
		return true;
	}
}
