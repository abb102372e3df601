package com.htc.android.mail.easclient;

import android.view.View;

/**
 * The action bar's back button closes the peak time screen; every change is already saved.
 */
class PeakTimeBackClickListener implements View.OnClickListener {
	final PeakTimeSetting setting;

	PeakTimeBackClickListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		// Back only finishes; picks the day picker never saved are dropped with the activity.
		setting.finish();
	}
}
