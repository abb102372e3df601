// Stand-in for the two-line list text of the device maker's newer widget library
// (com.htc.lib1.cc.widget.HtcListItem2LineText): a vertical LinearLayout of a stamp line (hidden until set), the primary
// text and the secondary text, at child indexes 0, 1 and 2.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItem2LineText extends LinearLayout {

    public HtcListItem2LineText(Context context) {
        this(context, (AttributeSet) null);
    }

    /** structure 0 is the plain two-line form; the stand-in has no other. */
    public HtcListItem2LineText(Context context, int structure) {
        this(context, (AttributeSet) null);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        TextView stamp = new TextView(context);
        stamp.setVisibility(GONE);
        addView(stamp);
        TextView primary = new TextView(context);
        primary.setSingleLine(true);
        primary.setTextAppearance(android.R.style.TextAppearance_Material_Medium);
        addView(primary);
        TextView secondary = new TextView(context);
        secondary.setTextAppearance(android.R.style.TextAppearance_Material_Small);
        addView(secondary);
    }
}
