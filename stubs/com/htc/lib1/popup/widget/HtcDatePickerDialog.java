// Stand-in for the device maker's date picker dialog (com.htc.lib1.popup.widget.HtcDatePickerDialog): an
// alert dialog (ac) holding an HtcDatePicker, which reports the date when its positive button is pressed.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.DialogInterface;
import java.util.Calendar;

public class HtcDatePickerDialog extends ac implements DialogInterface.OnClickListener {

    /** Told the date when the user sets it. */
    public interface OnDateSetListener extends HtcDatePicker.OnDateChangedListener {
    }

    private final HtcDatePicker picker;
    private final HtcDatePicker.OnDateChangedListener listener;

    public HtcDatePickerDialog(Context context, HtcDatePicker.OnDateChangedListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        this.listener = listener;
        picker = new HtcDatePicker(context);
        picker.setCalendarViewShown(false);
        picker.updateDate(year, monthOfYear, dayOfMonth);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /** A dialog whose years run from minYear to maxYear; with spinnersOnly the calendar view stays hidden. */
    public HtcDatePickerDialog(Context context, HtcDatePicker.OnDateChangedListener listener, int minYear, int maxYear,
            int year, int monthOfYear, int dayOfMonth, boolean spinnersOnly) {
        this(context, listener, year, monthOfYear, dayOfMonth);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(minYear, Calendar.JANUARY, 1);
        picker.setMinDate(c.getTimeInMillis());
        c.set(maxYear, Calendar.DECEMBER, 31);
        picker.setMaxDate(c.getTimeInMillis());
        picker.setCalendarViewShown(!spinnersOnly);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            picker.clearFocus();
            listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        }
    }
}
