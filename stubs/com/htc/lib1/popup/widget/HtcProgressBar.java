// Stand-in for the device maker's progress bar (com.htc.lib1.popup.widget.HtcProgressBar): a ProgressBar.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class HtcProgressBar extends ProgressBar {

    public HtcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
