/*
 * Applies a date picked for the out-of-office end, keeping the end no earlier than the start. It
 * then rewrites the start date, end date and end time labels from the resulting milliseconds.
 */
package com.htc.android.mail.easclient;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.lib1.popup.widget.HtcDatePicker;
import com.htc.lib1.popup.widget.HtcDatePickerDialog;

class EndDateChangeListener implements HtcDatePickerDialog.OnDateSetListener {
	final OutOfOffice office;

	EndDateChangeListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onDateSet(HtcDatePicker view, int year,
			int monthOfYear, int dayOfMonth) {

		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "endDateListner: " + year + ", "
					+ monthOfYear + ", " + dayOfMonth);

		long startTimeMs = office.startTime.toMillis(true);

		office.endTime.year = year;
		office.endTime.month = monthOfYear;
		office.endTime.monthDay = dayOfMonth;
		// normalize(true) folds out-of-range fields into a valid date and returns its
		// milliseconds, so the labels match endTime.
		long endTimeMs = office.endTime.normalize(true);

		// new end time can't be before the start time
		if (office.endTime.before(office.startTime)) {
			// Example: with a start on the 10th and an end picked as the 8th, endTime becomes a
			// copy of startTime, time of day included.
			office.endTime.set(office.startTime);
			endTimeMs = startTimeMs;
		}
		MailUtils.setDateText(office.startTimeButton, startTimeMs, office.context8);
		MailUtils.setDateText(office.endTimeButton, endTimeMs, office.context8);
		MailUtils.setTimeText(office.endTime2Button, endTimeMs, office.context8);
	}
}
