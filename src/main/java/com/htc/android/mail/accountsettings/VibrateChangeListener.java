/*
 * Handles the vibrate checkbox. It sets the checkbox to the new value and saves 1 or 0 through
 * saveVibrate on the account captured at bind time, then returns true. Unlike the other
 * notification handlers, it enables or disables no other rows.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.Account;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;

class VibrateChangeListener implements Preference.OnPreferenceChangeListener 
{
	final AccountDetailFragment2 mFragment;
	final Account mAccount;
	
	VibrateChangeListener(AccountDetailFragment2 fragment, Account account)
	{
		mFragment = fragment;
		mAccount = account;
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		Boolean boo = (Boolean) value;
		((HtcCheckBoxPreference) mFragment.mPreferenceScreen.findPreference("account_detail_notify_vibrate")).setChecked(boo);
		mFragment.saveVibrate(mAccount, boo);
		return true;
	}
}
