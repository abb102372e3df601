package com.htc.android.mail.easclient;

import com.htc.android.mail.mailservice.MailService;

/**
 * Has the mail service set its sync alarms again after the poll frequency changed.
 */
class RescheduleSyncRunnable implements Runnable {
	final PeakTimeSetting setting;

	RescheduleSyncRunnable(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public void run() {
		// Uses the application context, so the call does not hold on to the activity.
		MailService.reschedule(setting.getApplicationContext());
	}
}
