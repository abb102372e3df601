// Stand-in for the device maker's footer bar (com.htc.lib1.popup.widget.HtcFooter): a horizontal LinearLayout whose
// children (buttons) share its width equally, in a light or dark style, opaque or translucent, with an optional divider
// line along its top.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class HtcFooter extends LinearLayout {

    private boolean divider = true;
    private boolean light = true;
    private int styleMode;
    private final Paint dividerPaint = new Paint();

    public HtcFooter(Context context) {
        this(context, null);
    }

    public HtcFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
        setWillNotDraw(false);
        applyBackground();
    }

    /** The bar keeps its own height unless its parent fixes one: its buttons centre their text in what they are given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getSuggestedMinimumHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
    }

    /** Whether a divider line runs along the top of the bar. */
    public void setDividerEnabled(boolean enabled) {
        divider = enabled;
        invalidate();
    }

    /** true for the light style, false for the dark one. */
    public void setFooterStyle(boolean lightStyle) {
        light = lightStyle;
        applyBackground();
    }

    /** 0 draws the bar opaque; any other mode translucent over the content. */
    public void setBackgroundStyleMode(int mode) {
        styleMode = mode;
        applyBackground();
    }

    private void applyBackground() {
        int color = light ? 0xFFF2F2F2 : 0xFF303030;
        if (styleMode != 0) color = (color & 0x00FFFFFF) | 0xE6000000;
        setBackgroundColor(color);
        dividerPaint.setColor(light ? Color.LTGRAY : Color.DKGRAY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (divider) canvas.drawRect(0, 0, getWidth(), 1, dividerPaint);
    }
}
