// Stand-in for the device maker's time picker (com.htc.lib1.popup.widget.HtcTimePicker): a TimePicker.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class HtcTimePicker extends TimePicker {

    /** Told the time a user has set: hour of day (0-23), minute, and 0 for a.m. or 1 for p.m. */
    public interface OnTimeChangedListener {
        void onTimeSet(HtcTimePicker view, int hourOfDay, int minute, int amPm);
    }

    public HtcTimePicker(Context context) {
        this(context, null);
    }

    public HtcTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
