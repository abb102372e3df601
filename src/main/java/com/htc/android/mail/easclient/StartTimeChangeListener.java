/*
 * Handles the out-of-office start time picker. It rewrites startTime, keeps the end no earlier
 * than the start, and redraws the end date and both time buttons from the resulting millisecond
 * values.
 */
package com.htc.android.mail.easclient;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.lib1.popup.widget.HtcTimePicker;
import com.htc.lib1.popup.widget.HtcTimePickerDialog;

class StartTimeChangeListener implements HtcTimePickerDialog.OnTimeSetListener {
	final OutOfOffice office;

	StartTimeChangeListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onTimeSet(HtcTimePicker view, int hourOfDay, int minute, int second) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "startTimeListener: " + hourOfDay
					+ ", " + minute + ", " + second);
		// Only the hour and minute of the start change.
		office.startTime.hour = hourOfDay;
		office.startTime.minute = minute;
		// normalize(true) recomputes the time fields after the change and returns the start in
		// milliseconds, which the buttons below use.
		long startTimeMs = office.startTime.normalize(true);
		long endTimeMs = office.endTime.toMillis(true);
		// the end can't be before the new start: it moves along to the start
		if (office.endTime.before(office.startTime)) {
			office.endTime.set(office.startTime);
			endTimeMs = startTimeMs;
		}
		// The end date button is redrawn as well, because moving the end up to the start can
		// change its day.
		MailUtils.setDateText(office.endTimeButton, endTimeMs, office.context8);
		MailUtils.setTimeText(office.startTime2Button, startTimeMs, office.context8);
		MailUtils.setTimeText(office.endTime2Button, endTimeMs, office.context8);
	}
}
