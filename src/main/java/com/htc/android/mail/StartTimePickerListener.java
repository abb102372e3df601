/*
 * Applies an hour and minute from the start-time picker to mStartTime with seconds set to zero,
 * and sets mTime to one hour after the start whenever the new start passes the end.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.HtcTimePicker;
import com.htc.lib1.popup.widget.HtcTimePickerDialog;

class StartTimePickerListener implements HtcTimePickerDialog.OnTimeSetListener {
    final ComposeActivity activity;

    StartTimePickerListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(HtcTimePicker htcTimePicker, int hour, int minute, int amPm) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "startTimeListener: " + hour + ", " + minute + ", " + amPm);
        activity.hasChanges = true;
        activity.mStartTime.hour = hour;
        activity.mStartTime.minute = minute;
        activity.mStartTime.second = 0;
        activity.mStartTime.normalize(false);
        // Example: with an end of 10:00 and a new start of 10:15, the difference is negative, so
        // the end becomes 11:15; an end that is still later stays as it is. The amPm value is only
        // logged.
        if (activity.mTime.toMillis(false) - activity.mStartTime.toMillis(false) < 0) {
            activity.mTime.set(activity.mStartTime.toMillis(false));
            activity.mTime.minute = activity.mTime.minute + 60;
            activity.mTime.normalize(false);
        }
        activity.updateStartEndTimes();
        activity.updateSecondTimes();
    }

}
