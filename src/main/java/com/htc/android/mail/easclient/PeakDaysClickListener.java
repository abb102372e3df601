package com.htc.android.mail.easclient;

import android.preference.Preference;

/**
 * The peak days row opens the day picker on a copy of the saved days.
 */
class PeakDaysClickListener implements Preference.OnPreferenceClickListener {
	final PeakTimeSetting setting;

	PeakDaysClickListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The picker edits tempSchedule, so it starts from the saved days and earlier unsaved
		// picks are dropped.
		setting.tempSchedule.set(setting.currentSchedule);
		setting.showDialogFragment(1);
		return true;
	}
}
