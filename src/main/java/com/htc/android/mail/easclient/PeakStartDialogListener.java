package com.htc.android.mail.easclient;

import android.content.DialogInterface;

/**
 * When the peak start picker closes, set or cancelled, the summary shows the stored time again.
 */
class PeakStartDialogListener implements DialogInterface.OnDismissListener {
	final PeakTimeSetting setting;

	PeakStartDialogListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The row is missing until the preferences are built, which for Exchange happens only
		// after the service connects.
		if (setting.isDestroyed() || setting.peakTimeStartPref == null) {
			return;
		}
		// Minutes after midnight: 495 shows as 8:15.
		int time = setting.isExchange ? setting.easOptions.peakTimeStart : setting.account.getPeakTimeStart(setting);
		setting.updatePeakStartSummary(time / 60, time % 60);
	}
}
