// Stand-in for the device maker's time picker dialog (com.htc.lib1.popup.widget.HtcTimePickerDialog): an
// alert dialog (ac) holding an HtcTimePicker, which reports the time when its positive button is pressed.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.DialogInterface;

public class HtcTimePickerDialog extends ac implements DialogInterface.OnClickListener {

    /** Told the time when the user sets it. */
    public interface OnTimeSetListener extends HtcTimePicker.OnTimeChangedListener {
    }

    private final HtcTimePicker picker;
    private final HtcTimePicker.OnTimeChangedListener listener;

    public HtcTimePickerDialog(Context context, HtcTimePicker.OnTimeChangedListener listener, int hourOfDay, int minute, boolean is24Hour) {
        super(context);
        this.listener = listener;
        picker = new HtcTimePicker(context);
        picker.setIs24HourView(is24Hour);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            picker.clearFocus();
            int hour = picker.getHour();
            listener.onTimeSet(picker, hour, picker.getMinute(), hour < 12 ? 0 : 1);
        }
    }
}
