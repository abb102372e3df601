package com.htc.android.mail.easclient;

import android.widget.TimePicker;

/**
 * Saves the time set in the peak start picker.
 */
class PeakStartTimeSetListener implements com.htc.lib1.cc.widget.bt.a_2 {
	final PeakTimeSetting setting;

	PeakStartTimeSetListener(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void a(TimePicker view, int hourOfDay, int minute) {
		// Gets the picker's hour of day (0-23) and minute; savePeakStart stores them.
		setting.savePeakStart(hourOfDay, minute);
	}
}
