// Stand-in for the device maker's footer bar (com.htc.lib1.popup.widget.HtcFooter): a horizontal LinearLayout bar.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HtcFooter extends LinearLayout {

    public HtcFooter(Context context) {
        super(context);
    }

    public HtcFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
