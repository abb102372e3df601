/*
 * Opens MailFormatSettings for the current account when the display-setting preference is clicked,
 * with the account URI as intent data. No result is requested, so onActivityResult is not
 * involved.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.htc.android.mail.setting.MailFormatSettings;

class DisplaySettingClickListener implements OnPreferenceClickListener {

	DisplaySettingClickListener(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		Intent intent = new Intent(Intent.ACTION_MAIN,fragment.accountUri, fragment.context, MailFormatSettings.class);
		fragment.startActivity(intent);
		return true;
	}
}
