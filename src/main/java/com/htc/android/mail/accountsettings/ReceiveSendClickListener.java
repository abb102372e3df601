/*
 * Opens the receive/send settings for the current account, choosing the screen from the static
 * isEas flag that MailSettingsFragment.loadAccount sets. Both paths use request code 3004, so
 * their results reach MailSettingsFragment.onActivityResult.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.htc.android.mail.setting.ReceiveSendSettings;

class ReceiveSendClickListener implements OnPreferenceClickListener {

	ReceiveSendClickListener(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		if (MailSettingsFragment.isEas == true) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // EAS accounts start their screen by explicit package and class name and pass a
                // from-where extra and category 1. Other accounts use ReceiveSendSettings.
                intent.setClassName("com.htc.android.mail",
                                "com.htc.android.mail.easclient.EASSetting");
                intent.setData(fragment.accountUri);
                intent.putExtra("intent.eas.from_where",
                                "extra.eas.from.mail");
                intent.putExtra("category", 1);
                fragment.startActivityForResult(intent, 3004);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN, fragment.accountUri, fragment.context, ReceiveSendSettings.class);
			fragment.startActivityForResult(intent, 3004);
		}
		return true;
	}
}
