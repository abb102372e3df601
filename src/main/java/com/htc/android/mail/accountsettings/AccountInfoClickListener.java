/*
 * Opens the account-information editor for the current account when its preference is clicked. It
 * picks the target activity from the static isEas and isHux flags that
 * MailSettingsFragment.loadAccount sets, and passes the fragment's account URI as the intent data.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.htc.android.mail.easclient.ExchangeAccountSetting;
import com.htc.android.mail.huxservice.HuxEditAccount;
import com.htc.android.mail.setup.EcEditAccountIncoming;

class AccountInfoClickListener implements OnPreferenceClickListener {

	AccountInfoClickListener(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public boolean onPreferenceClick(Preference arg0) {
		// isEas is tested before isHux. loadAccount derives both from one protocol value, so at
		// most one of them is true. Every branch uses request code 3004, which
		// MailSettingsFragment.onActivityResult handles for results 2010 and 2009.
		if (MailSettingsFragment.isEas == true) {
			Intent intent = new Intent(Intent.ACTION_MAIN, fragment.accountUri, fragment.context, ExchangeAccountSetting.class);
			intent.putExtra("intent.eas.from_where", "extra.eas.from.mail");
			intent.putExtra("intent.eas.mode.wizard", false);
			fragment.startActivityForResult(intent, 3004);
		} else if (MailSettingsFragment.isHux == true) {
			Intent intent = new Intent(Intent.ACTION_MAIN, fragment.accountUri, fragment.context, HuxEditAccount.class);
			fragment.startActivityForResult(intent, 3004);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN, fragment.accountUri, fragment.context, EcEditAccountIncoming.class);
			fragment.startActivityForResult(intent, 3004);
		}
		// Returning true marks the click as handled.
		return true;
	}
}
