// Stand-in for the device maker's radio button (com.htc.lib1.popup.widget.HtcRadioButton): a RadioButton.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class HtcRadioButton extends RadioButton {

    public HtcRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
