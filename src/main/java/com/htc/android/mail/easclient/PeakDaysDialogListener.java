package com.htc.android.mail.easclient;

import android.content.DialogInterface;

/**
 * When the day picker closes, the picked days are saved; no day at all is refused with the
 * days-empty dialog, and a cancelled picker has put the saved days back before this runs.
 */
class PeakDaysDialogListener implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
	final PeakTimeSetting setting;

	PeakDaysDialogListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Putting the saved days back makes the dismiss that follows a cancel see no change, so
		// nothing is saved.
		setting.tempSchedule.set(setting.currentSchedule);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A picker closed because the screen goes away saves nothing.
		if (setting.isFinishing() || setting.isDestroyed()) {
			return;
		}
		int days = setting.tempSchedule.getValue();
		// An unchanged selection writes nothing.
		if (days == setting.currentSchedule.getValue()) {
			return;
		}
		if (days == 0) {
			// The empty selection is not stored; currentSchedule keeps the last saved days.
			setting.showDialogFragment(2);
			return;
		}
		setting.currentSchedule.set(setting.tempSchedule);
		setting.savePeakDays();
	}
}
