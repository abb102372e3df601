/*
 * Applies a picked out-of-office start date and moves the end with it. The year, month and day
 * gaps to the end are recorded first. They are reapplied when startTime differs from the Time that
 * clampToMaxDate returns; otherwise the end takes the start's date. The start date, end date and
 * end time labels are then redrawn.
 */
package com.htc.android.mail.easclient;

import android.text.format.Time;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.lib1.popup.widget.HtcDatePicker;
import com.htc.lib1.popup.widget.HtcDatePickerDialog;

class StartDateChangeListener implements HtcDatePickerDialog.OnDateSetListener {
	final OutOfOffice office;

	StartDateChangeListener(OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onDateSet(HtcDatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "startDateListner: " + year + ", "
					+ monthOfYear + ", " + dayOfMonth);

		// Gaps are taken per field before startTime changes. normalize later folds any overflow,
		// so a day gap can carry into the next month.
		int oldStartEndYearDiff = office.endTime.year - office.startTime.year;
		int oldStartEndMonthDiff = office.endTime.month - office.startTime.month;
		int oldStartEndDayDiff = office.endTime.monthDay - office.startTime.monthDay;

		office.startTime.year = year;
		office.startTime.month = monthOfYear;
		office.startTime.monthDay = dayOfMonth;
		long startTimeMs = office.startTime.normalize(true);

		Time maxStartDateTime = office.clampToMaxDate(office.startTime);

		long endTimeMs;
		if (Time.compare(office.startTime, maxStartDateTime) != 0)
		{
			// keep the previous distance between start and end
			office.endTime.year = office.startTime.year + oldStartEndYearDiff;
			office.endTime.month = office.startTime.month + oldStartEndMonthDiff;
			// Example: a start on the 3rd and an end on the 5th of one month give a two-day gap. A
			// new start of 30 June then gives an end of 32 June, which normalize turns into 2
			// July.
			office.endTime.monthDay = office.startTime.monthDay + oldStartEndDayDiff;
			if (office.endTime.after(office.startTime))
			{
				// do nothing; the end time is already after the start
			}
			else
			{
				// adjust the end time to be one day after the start
				office.endTime.set(startTimeMs + 86400000L);
			}
			endTimeMs = office.endTime.normalize(true);
		}
		else
		{
			office.endTime.year = office.startTime.year;
			office.endTime.month = office.startTime.month;
			office.endTime.monthDay = office.startTime.monthDay;

			// Only the date is copied; the end keeps its own hour and minute.
			endTimeMs = office.endTime.normalize(true);
		}
		MailUtils.setDateText(office.startTimeButton, startTimeMs, office.context8);
		MailUtils.setDateText(office.endTimeButton, endTimeMs, office.context8);
		MailUtils.setTimeText(office.endTime2Button, endTimeMs, office.context8);
	}
}
