// Stand-in for the device maker's text field (com.htc.lib1.popup.widget.HtcEditText): an EditText.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class HtcEditText extends EditText {

    public HtcEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
