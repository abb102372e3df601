// Stand-in for the device maker's list row (com.htc.lib1.popup.widget.HtcListItem): a horizontal LinearLayout of its
// components, which can indent its start and hold its last component at the end edge.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class HtcListItem extends LinearLayout {

    private boolean lastComponentAlign;

    public HtcListItem(Context context) {
        this(context, null);
    }

    public HtcListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int minHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
        setMinimumHeight(minHeight);
    }

    /** Whether the last component sits at the end edge of the row. */
    public void setLastComponentAlign(boolean align) {
        lastComponentAlign = align;
        requestLayout();
    }

    /** Indents the row's start by a standard margin. */
    public void setLeftIndent(boolean indent) {
        int start = indent ? (int) (16 * getResources().getDisplayMetrics().density) : 0;
        setPaddingRelative(start, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!lastComponentAlign) return;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View last = getChildAt(i);
            if (last.getVisibility() == GONE) continue;
            int shift = (getWidth() - getPaddingRight()) - last.getRight();
            if (shift > 0) last.offsetLeftAndRight(shift);
            break;
        }
    }
}
