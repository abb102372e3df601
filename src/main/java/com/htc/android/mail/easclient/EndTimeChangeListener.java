/*
 * Applies an hour and minute picked for the out-of-office end; the picker's seconds are logged but
 * not stored. If the result falls before the start, the end is snapped to the start. The end date
 * label and the start and end time labels are then redrawn.
 */
package com.htc.android.mail.easclient;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.lib1.popup.widget.HtcTimePicker;
import com.htc.lib1.popup.widget.HtcTimePickerDialog;

class EndTimeChangeListener implements HtcTimePickerDialog.OnTimeSetListener {
	final OutOfOffice office;

	EndTimeChangeListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onTimeSet(HtcTimePicker view, int hourOfDay,
			int minute, int second) {

		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "endTimeListener: " + hourOfDay
					+ ", " + minute + ", " + second);

		long startTimeMs = office.startTime.toMillis(true);
		office.endTime.hour = hourOfDay;
		office.endTime.minute = minute;
		long endTimeMs = office.endTime.normalize(true);

		// new end time can't be before the start time
		if (office.endTime.before(office.startTime)) {
			// Example: with a start at 14:00 and an end picked as 13:30 on the same day, the end
			// becomes 14:00.
			office.endTime.set(office.startTime);
			endTimeMs = startTimeMs;
		}
		MailUtils.setDateText(office.endTimeButton, endTimeMs, office.context8);
		MailUtils.setTimeText(office.startTime2Button, startTimeMs, office.context8);
		MailUtils.setTimeText(office.endTime2Button, endTimeMs, office.context8);
	}
}
