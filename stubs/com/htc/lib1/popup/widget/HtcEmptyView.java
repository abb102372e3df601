// Stand-in for the device maker's empty-list text (com.htc.lib1.popup.widget.HtcEmptyView): a TextView.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtcEmptyView extends TextView {

    public HtcEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
