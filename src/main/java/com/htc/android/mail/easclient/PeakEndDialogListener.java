package com.htc.android.mail.easclient;

import android.content.DialogInterface;

/**
 * When the peak end picker closes, set or cancelled, the summary shows the stored time again.
 */
class PeakEndDialogListener implements DialogInterface.OnDismissListener {
	final PeakTimeSetting setting;

	PeakEndDialogListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The row is missing until the preferences are built, which for Exchange happens only
		// after the service connects.
		if (setting.isDestroyed() || setting.peakTimeEndPref == null) {
			return;
		}
		// Minutes after midnight: 1050 shows as 17:30.
		int time = setting.isExchange ? setting.easOptions.peakTimeEnd : setting.account.getPeakTimeEnd(setting);
		setting.updatePeakEndSummary(time / 60, time % 60);
	}
}
