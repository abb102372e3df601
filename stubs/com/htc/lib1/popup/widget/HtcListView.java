// Stand-in for the device maker's list view (com.htc.lib1.popup.widget.HtcListView): a ListView that can leave out the
// divider under section rows, as a DividerController tells it.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HtcListView extends ListView {

    private DividerController dividerController;
    /** The divider drawn by this view itself while a controller is set. */
    private Drawable ownDivider;
    private int ownDividerHeight;

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the over-scroll mode and whether the vertical edges fade. */
    public void a(int overScrollMode, boolean fadingEdge) {
        setOverScrollMode(overScrollMode);
        setVerticalFadingEdgeEnabled(fadingEdge);
    }

    /** With a controller, the list draws its dividers itself and leaves out the one under each type-0 row. */
    public void setDividerController(DividerController controller) {
        if (controller != null && dividerController == null) {
            ownDivider = getDivider();
            ownDividerHeight = getDividerHeight();
            super.setDivider(null);
            super.setDividerHeight(0);
        } else if (controller == null && dividerController != null) {
            super.setDivider(ownDivider);
            if (ownDividerHeight > 0) super.setDividerHeight(ownDividerHeight);
        }
        dividerController = controller;
        invalidate();
    }

    @Override
    public void setDivider(Drawable divider) {
        if (dividerController == null) {
            super.setDivider(divider);
        } else {
            ownDivider = divider;
            ownDividerHeight = divider != null ? Math.max(1, divider.getIntrinsicHeight()) : 0;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dividerController == null || ownDivider == null) return;
        int height = ownDividerHeight > 0 ? ownDividerHeight : 1;
        int first = getFirstVisiblePosition();
        int count = getChildCount();
        int last = getCount() - 1;
        for (int i = 0; i < count; i++) {
            int position = first + i;
            if (position >= last || dividerController.getItemViewType(position) == 0
                    || dividerController.getItemViewType(position + 1) == 0) continue;
            View child = getChildAt(i);
            int bottom = child.getBottom();
            ownDivider.setBounds(getPaddingLeft(), bottom - height, getWidth() - getPaddingRight(), bottom);
            ownDivider.draw(canvas);
        }
    }
}
