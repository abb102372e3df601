// Stand-in for the device maker's action bar menu button under its shrunk name (com.htc.lib1.cc.widget.p): an action bar
// icon button.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class p extends o {

    public p(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
