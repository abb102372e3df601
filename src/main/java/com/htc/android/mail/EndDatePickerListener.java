/*
 * Applies a date chosen in the end-date picker to mTime, keeps the end from falling before
 * mStartTime, and refreshes the displayed times.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.HtcDatePicker;
import com.htc.lib1.popup.widget.HtcDatePickerDialog;

class EndDatePickerListener implements HtcDatePickerDialog.OnDateSetListener {
    final ComposeActivity activity;

    EndDatePickerListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(HtcDatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "endDateListner: " + year + ", " + monthOfYear + ", " + dayOfMonth);
        activity.hasChanges = true;
        activity.mTime.year = year;
        activity.mTime.month = monthOfYear;
        activity.mTime.monthDay = dayOfMonth;
        // normalize repairs the fields after the direct writes; for example, day 31 in a 30-day
        // month rolls over into the next month.
        activity.mTime.normalize(false);
        // When the new end is earlier than the start, the start is moved back to equal the end;
        // the end itself is never pushed forward.
        if (activity.mTime.toMillis(false) - activity.mStartTime.toMillis(false) < 0) {
            activity.mStartTime.set(activity.mTime.toMillis(false));
            activity.mStartTime.normalize(false);
        }
        activity.updateStartEndTimes();
        activity.updateSecondTimes();
    }

}
