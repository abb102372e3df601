// Stand-in for the device maker's action bar text (com.htc.lib1.popup.widget.ActionBarText): the two-line action bar
// title of the newer library (com.htc.lib1.cc.widget.k).
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ActionBarText extends com.htc.lib1.cc.widget.k {

    public ActionBarText(Context context) {
        super(context);
    }

    public ActionBarText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
