/*
 * Finishes setting up the screen for Exchange accounts once the PIM service binds. It keeps the
 * service interface, reads the account's options, fills in the day schedules and only then builds
 * the preferences. If the options can't be read, the screen closes instead.
 */
package com.htc.android.mail.easclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.htc.android.mail.eassvc.account.schedule.WeekDays;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

/**
 * Exchange accounts keep their peak settings in the service's EASOptions, so the preferences are
 * built only once the service is connected and the options are read.
 */
class PeakTimeServiceConnection implements ServiceConnection {
	final PeakTimeSetting setting;

	PeakTimeServiceConnection(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A screen that is already closing gets nothing set up.
		if (setting.isFinishing()) {
			return;
		}
		setting.easPimService = EasPimService.Stub.asInterface(service);
		try {
			setting.easOptions = setting.easPimService.getOptions(setting.accountId);
		} catch (Exception e) {
			EasLog.accountError(setting.logTag, setting.accountId, "getSyncOptions failed: " + e);
		}
		if (setting.easOptions == null) {
			setting.finish();
			return;
		}
		setting.currentSchedule = new WeekDays(setting.easOptions.peakDays);
		// A negative tempSchedule is seeded from the stored days; any other value is kept, so
		// edits already held there aren't overwritten.
		if (setting.tempSchedule.getValue() < 0) setting.tempSchedule.set(setting.currentSchedule);
		setting.initPreferences();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		setting.easPimService = null;
	}
}
