/*
 * Applies a date chosen in the start-date picker to mStartTime. If the end now falls before the
 * start, it moves the end to one hour after the start, then refreshes the displayed times.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.HtcDatePicker;
import com.htc.lib1.popup.widget.HtcDatePickerDialog;

class StartDatePickerListener implements HtcDatePickerDialog.OnDateSetListener {
    final ComposeActivity activity;

    StartDatePickerListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(HtcDatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "startDateListner: " + year + ", " + monthOfYear + ", " + dayOfMonth);
        activity.hasChanges = true;
        activity.mStartTime.year = year;
        activity.mStartTime.month = monthOfYear;
        activity.mStartTime.monthDay = dayOfMonth;
        activity.mStartTime.normalize(false);
        if (activity.mTime.toMillis(false) - activity.mStartTime.toMillis(false) < 0) {
            activity.mTime.set(activity.mStartTime.toMillis(false));
            // Adding 60 can push minute past 59; normalize carries the excess into the hour, so a
            // start of 23:30 gives an end of 00:30 on the next day.
            activity.mTime.minute = activity.mTime.minute + 60;
            activity.mTime.normalize(false);
        }
        activity.updateStartEndTimes();
        activity.updateSecondTimes();
    }

}
