/*
 * Applies an hour and minute from the end-time picker to mTime with seconds set to zero, then
 * pulls mStartTime back if the start now comes after the end.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.HtcTimePicker;
import com.htc.lib1.popup.widget.HtcTimePickerDialog;

class EndTimePickerListener implements HtcTimePickerDialog.OnTimeSetListener {
    final ComposeActivity activity;

    EndTimePickerListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(HtcTimePicker htcTimePicker, int hour, int minute, int amPm) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "endTimeListener: " + hour + ", " + minute + ", " + amPm);
        activity.hasChanges = true;
        activity.mTime.hour = hour;
        activity.mTime.minute = minute;
        activity.mTime.second = 0;
        activity.mTime.normalize(false);
        // Example: with a start of 14:00, setting the end to 13:30 gives a negative difference, so
        // the start also becomes 13:30. The amPm value is only logged.
        if (activity.mTime.toMillis(false) - activity.mStartTime.toMillis(false) < 0) {
            activity.mStartTime.set(activity.mTime.toMillis(false));
            activity.mStartTime.normalize(false);
        }
        activity.updateStartEndTimes();
        activity.updateSecondTimes();
    }

}
