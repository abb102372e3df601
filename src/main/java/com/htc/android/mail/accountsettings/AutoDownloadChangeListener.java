/*
 * Reacts to a toggle on the account detail screen by passing the new value to the fragment and
 * counting the event for the account. For EAS-type accounts only, it also hides or restores the
 * auto-download checkbox. When it hides the checkbox, it saves the checked state and position on
 * the fragment, so a later restore puts the same value back in the same place.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.htc.android.mail.R;
import com.htc.android.mail.util.BiMailCounter;
import com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference;

class AutoDownloadChangeListener implements OnPreferenceChangeListener {

	AutoDownloadChangeListener(AccountDetailFragment fragment) {
		this.fragment = fragment;
	}

	final AccountDetailFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The preference this listener is attached to must deliver a Boolean, or the cast throws.
		final Boolean b = (Boolean) newValue;

		fragment.updateAutoDownload(b);

		final BiMailCounter count = new BiMailCounter(fragment.context);
		count.count(fragment.accountId);

		if (fragment.account.isEasType()) {
			if (b) {
				// The checked state is saved before removal so the false branch can reapply it
				// later.
				fragment.autoDownloadState = ((HtcCheckBoxPreference) fragment.preferenceScreen.findPreference("account_detail_auto_download_message")).isChecked();
				final Preference autoDownloadPreference = fragment.preferenceScreen.findPreference("account_detail_auto_download_message");
				if (autoDownloadPreference != null) {
					fragment.autoDownloadOrder = autoDownloadPreference.getOrder();
					fragment.preferenceScreen.removePreference(autoDownloadPreference);
				}
			} else {
				if (fragment.preferenceScreen.findPreference("account_detail_auto_download_message") == null) {
					// The checkbox object is built once and reused on later restores. Its key must
					// match the lookup key so findPreference below can find it again.
					if (fragment.autoDownloadPref == null) {
						fragment.autoDownloadPref = new HtcCheckBoxPreference(fragment.context);
						fragment.autoDownloadPref.setKey("account_detail_auto_download_message");
						fragment.autoDownloadPref.setTitle(fragment.getText(R.string.account_auto_download_message));
						fragment.autoDownloadPref.setSummary(fragment.getText(R.string.account_auto_download_message_summary));
					}
					fragment.preferenceScreen.addPreference(fragment.autoDownloadPref);
					// A negative saved order is not applied, which leaves the position the screen
					// gives the entry when it is added.
					if (fragment.autoDownloadOrder >= 0) {
						fragment.autoDownloadPref.setOrder(fragment.autoDownloadOrder);
					}
				}
				((HtcCheckBoxPreference) fragment.preferenceScreen.findPreference("account_detail_auto_download_message")).setChecked(fragment.autoDownloadState);
			}
		}
		// Returning true lets the preference keep its new value.
		return true;
	}
}
