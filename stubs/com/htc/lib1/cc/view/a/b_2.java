// Stand-in for the device maker's tab bar under its shrunk name (com.htc.lib1.cc.view.a.b_2): a horizontal LinearLayout
// of tab titles, one of them marked as selected.
package com.htc.lib1.cc.view.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class b_2 extends LinearLayout {

    public b_2(Context context) {
        this(context, null);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
