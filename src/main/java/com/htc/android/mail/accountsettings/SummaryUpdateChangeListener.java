/*
 * Updates a list preference's summary to match the chosen value and stores the parsed value as the
 * fragment's scheduleIndex.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.htc.android.mail.util.StorageControl;
import com.htc.lib1.cc.widget.preference.HtcListPreference;

class SummaryUpdateChangeListener implements OnPreferenceChangeListener {

	SummaryUpdateChangeListener(AccountDetailFragment fragment) {
		this.fragment = fragment;
	}

	final AccountDetailFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Update the summary.
		final Integer value = Integer.valueOf((String) newValue);
		// The new value arrives as a string, and Integer.valueOf throws on text that is not a
		// number. storageIndexToCode turns the value into the index of the entry shown as the
		// summary.
		preference.setSummary(((HtcListPreference) preference).getEntries()[StorageControl.storageIndexToCode(value)]);
		fragment.scheduleIndex = value;
		return true;
	}
}
