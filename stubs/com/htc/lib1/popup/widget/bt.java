// Stand-in for the device maker's time picker dialog under its shrunk name (com.htc.lib1.popup.widget.bt): an HtcTimePickerDialog.
package com.htc.lib1.popup.widget;

import android.content.Context;

public class bt extends HtcTimePickerDialog {

    public bt(Context context, HtcTimePicker.OnTimeChangedListener listener, int hourOfDay, int minute, boolean is24Hour) {
        super(context, listener, hourOfDay, minute, is24Hour);
    }
}
