// Stand-in for the device maker's date picker (com.htc.lib1.popup.widget.HtcDatePicker): a DatePicker in spinner form.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

public class HtcDatePicker extends DatePicker {

    /** Told the date a user has set. */
    public interface OnDateChangedListener {
        void onDateSet(HtcDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public HtcDatePicker(Context context) {
        this(context, null);
    }

    public HtcDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
