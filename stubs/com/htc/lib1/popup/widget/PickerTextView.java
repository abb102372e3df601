// Stand-in for the device maker's picker cell text (com.htc.lib1.popup.widget.PickerTextView): a centred TextView.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PickerTextView extends TextView {

    public PickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
