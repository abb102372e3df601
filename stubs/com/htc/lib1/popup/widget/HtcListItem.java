// Stand-in for the device maker's list row (com.htc.lib1.popup.widget.HtcListItem): a horizontal LinearLayout of its
// components. The first component can sit at the row's content margin or flush with the edge, and at a fixed top margin;
// the last can be held at the end; a vertical divider can mark off the last component, and a colour bar the start edge.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class HtcListItem extends LinearLayout {

    private final int margin;
    private boolean lastComponentAlign;
    private Boolean firstComponentAlign;
    private boolean firstComponentTopMarginFixed;
    private boolean verticalDivider;
    private boolean colorBar;
    private final Paint paint = new Paint();

    public HtcListItem(Context context) {
        this(context, null);
    }

    public HtcListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        margin = (int) (16 * density);
        setMinimumHeight((int) (56 * density));
        paint.setColor(Color.LTGRAY);
    }

    /** Whether the last component sits at the end edge of the row. */
    public void setLastComponentAlign(boolean align) {
        lastComponentAlign = align;
        requestLayout();
    }

    /** With true the first component sits at the content margin, with false flush with the start edge. */
    public void setFirstComponentAlign(boolean align) {
        firstComponentAlign = align;
        requestLayout();
    }

    /** With true the first component keeps a fixed top margin instead of being centred. */
    public void setFirstComponentTopMarginFixed(boolean fixed) {
        firstComponentTopMarginFixed = fixed;
        requestLayout();
    }

    /** Indents the row's start by a standard margin. */
    public void setLeftIndent(boolean indent) {
        setPaddingRelative(indent ? margin : 0, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
    }

    /** Draws a vertical divider before the last component. */
    public void setVerticalDividerEnabled(boolean enabled) {
        verticalDivider = enabled;
        setWillNotDraw(false);
        invalidate();
    }

    /** Shows a colour bar along the start edge. */
    public void setColorBarEnabled(boolean enabled) {
        colorBar = enabled;
        setWillNotDraw(false);
        invalidate();
    }

    /** Sets the colour bar's colour; translucent halves it, hidden leaves the bar out. */
    public void a(int color, boolean translucent, boolean hidden) {
        paint.setColor(translucent ? (color & 0x00FFFFFF) | 0x80000000 : color);
        colorBar = !hidden;
        setWillNotDraw(false);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Components may carry the params of another layout (a FrameLayout's); they are taken as
        // this row's own.
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (!(child.getLayoutParams() instanceof LayoutParams)) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        if (getChildCount() > 0 && (firstComponentAlign != null || firstComponentTopMarginFixed)) {
            LayoutParams lp = (LayoutParams) getChildAt(0).getLayoutParams();
            int start = firstComponentAlign == null ? lp.getMarginStart() : firstComponentAlign ? margin : 0;
            int top = firstComponentTopMarginFixed ? margin / 2 : lp.topMargin;
            int gravity = firstComponentTopMarginFixed ? Gravity.TOP : lp.gravity;
            if (start != lp.getMarginStart() || top != lp.topMargin || gravity != lp.gravity) {
                lp.setMarginStart(start);
                lp.topMargin = top;
                lp.gravity = gravity;
                getChildAt(0).setLayoutParams(lp);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!lastComponentAlign) return;
        View last = lastVisibleChild();
        if (last == null) return;
        int shift = (getWidth() - getPaddingRight()) - last.getRight();
        if (shift > 0) last.offsetLeftAndRight(shift);
    }

    private View lastVisibleChild() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != GONE) return getChildAt(i);
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (verticalDivider && getChildCount() > 1) {
            View last = lastVisibleChild();
            if (last != null) {
                int x = last.getLeft() - 1;
                int inset = getHeight() / 4;
                Paint line = new Paint();
                line.setColor(Color.LTGRAY);
                canvas.drawRect(x, inset, x + 1, getHeight() - inset, line);
            }
        }
        if (colorBar) {
            int width = Math.max(2, margin / 4);
            canvas.drawRect(0, 0, width, getHeight(), paint);
        }
    }
}
