// Stand-in for the device maker's older spinner (com.htc.widget.HtcSpinner): an android Spinner that is an
// HtcAdapterView, so that its HtcAdapterView.OnItemSelectedListener is told of it.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class HtcSpinner extends Spinner implements HtcAdapterView {

    public HtcSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
