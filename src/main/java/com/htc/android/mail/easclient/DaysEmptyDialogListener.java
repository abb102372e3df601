package com.htc.android.mail.easclient;

import android.content.DialogInterface;

/**
 * OK on the days-empty error opens the day picker again, on the saved days.
 */
class DaysEmptyDialogListener implements DialogInterface.OnClickListener {
	final PeakTimeSetting setting;

	DaysEmptyDialogListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The picker reopens from the saved days rather than from the empty choice.
		setting.tempSchedule.set(setting.currentSchedule);
		setting.showDialogFragment(1);
	}
}
