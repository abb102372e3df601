// Stand-in for the device maker's date picker dialog under its shrunk name (com.htc.lib1.popup.widget.ai): an HtcDatePickerDialog.
package com.htc.lib1.popup.widget;

import android.content.Context;

public class ai extends HtcDatePickerDialog {

    public ai(Context context, HtcDatePicker.OnDateChangedListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
