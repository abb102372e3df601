// Stand-in for the device maker's action bar title bar under its shrunk name (com.htc.lib1.cc.widget.t): an action bar
// title (k).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class t extends k {

    public t(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
