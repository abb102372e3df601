/*
 * Opens MiscSettings for the current account when the misc preference is clicked, with the account
 * URI as intent data. No result is requested.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.htc.android.mail.setting.MiscSettings;

class MiscClickListener implements OnPreferenceClickListener {

	MiscClickListener(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		Intent intent = new Intent(Intent.ACTION_MAIN, fragment.accountUri, fragment.context, MiscSettings.class);
		fragment.startActivity(intent);
		return true;
	}
}
