// Stand-in for the device maker's list section separator (com.htc.lib1.popup.widget.HtcListItemSeparator): a
// horizontal LinearLayout of header texts, set by index.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemSeparator extends LinearLayout {

    public HtcListItemSeparator(Context context) {
        this(context, null);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(2 * pad, pad, 2 * pad, pad);
    }

    private TextView textAt(int index) {
        while (getChildCount() <= index) {
            TextView tv = new TextView(getContext());
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setSingleLine(true);
            addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        return (TextView) getChildAt(index);
    }

    /** Sets the header text at the given index (0 is the first). */
    public void setText(int index, CharSequence text) {
        textAt(index).setText(text);
    }

    public void setText(int index, int resId) {
        textAt(index).setText(resId);
    }
}
