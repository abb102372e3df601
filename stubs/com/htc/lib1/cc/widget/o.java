// Stand-in for the device maker's action bar icon button under its shrunk name (com.htc.lib1.cc.widget.o): an ImageButton
// without a background, sized for the action bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class o extends ImageButton {

    public o(Context context) {
        this(context, null);
    }

    public o(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(null);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }
}
