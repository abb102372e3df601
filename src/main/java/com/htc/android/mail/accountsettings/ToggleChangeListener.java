/*
 * Passes the Boolean from a toggle preference to AccountDetailFragment.applyToggle and always
 * accepts the change.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class ToggleChangeListener implements OnPreferenceChangeListener {

	ToggleChangeListener(AccountDetailFragment fragment) {
		this.fragment = fragment;
	}

	final AccountDetailFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final Boolean b = (Boolean) newValue;
		fragment.applyToggle(b);
		return true;
	}

}
