// Stand-in for the list section separator of the device maker's newer widget library
// (com.htc.lib1.cc.widget.HtcListItemSeparator): a LinearLayout whose first child is the header TextView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemSeparator extends LinearLayout {

    public HtcListItemSeparator(Context context) {
        this(context, (AttributeSet) null);
    }

    /** structure 0 is the plain header; the stand-in has no other. */
    public HtcListItemSeparator(Context context, int structure) {
        this(context, (AttributeSet) null);
    }

    public HtcListItemSeparator(Context context, int structure, int subStructure) {
        this(context, (AttributeSet) null);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(context);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setSingleLine(true);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        text.setPadding(2 * pad, pad, 2 * pad, pad);
        addView(text);
    }
}
