// Stand-in for the device maker's action bar indicator under its shrunk name (com.htc.lib1.cc.widget.bl): an ImageView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class bl extends ImageView {

    public bl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
