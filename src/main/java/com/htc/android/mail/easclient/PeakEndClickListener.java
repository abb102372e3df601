package com.htc.android.mail.easclient;

import android.preference.Preference;

/**
 * The peak end row opens the end time picker.
 */
class PeakEndClickListener implements Preference.OnPreferenceClickListener {
	final PeakTimeSetting setting;

	PeakEndClickListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dialog 4 is the end time picker built by PeakTimeDialogHook.
		setting.showDialogFragment(4);
		return true;
	}
}
