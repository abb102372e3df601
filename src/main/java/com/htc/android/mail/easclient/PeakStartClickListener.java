package com.htc.android.mail.easclient;

import android.preference.Preference;

/**
 * The peak start row opens the start time picker.
 */
class PeakStartClickListener implements Preference.OnPreferenceClickListener {
	final PeakTimeSetting setting;

	PeakStartClickListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dialog 3 is the start time picker built by PeakTimeDialogHook.
		setting.showDialogFragment(3);
		return true;
	}
}
