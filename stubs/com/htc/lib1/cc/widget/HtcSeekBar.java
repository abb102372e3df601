// Stand-in for the seek bar row of the device maker's newer widget library (com.htc.lib1.cc.widget.HtcSeekBar): a
// LinearLayout holding a SeekBar whose id is com.htc.lib1.cc.ResourceIds.seekbar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.htc.lib1.cc.ResourceIds;

public class HtcSeekBar extends LinearLayout {

    public HtcSeekBar(Context context) {
        this(context, null);
    }

    public HtcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SeekBar bar = new SeekBar(context);
        bar.setId(ResourceIds.seekbar);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
