/*
 * Enlarges the check box's touch area in rows built by TabItemViewFactory. On each layout change
 * that alters the row's height, it finds the check box through the expected view nesting. It then
 * sets a square touch delegate at the row's top-left corner, with sides equal to the row height.
 */
package com.htc.lib1.cc.view.tabbar;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcListItem;

class TouchDelegateListener implements View.OnLayoutChangeListener {
    final TabItemViewFactory owner;

    TouchDelegateListener(TabItemViewFactory o) {
        owner = o;
    }

    // When the row height changes, give the check box a square touch area as tall as the row.
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        // Width-only or position-only changes are ignored, which avoids creating a new delegate on
        // every layout pass.
        if (bottom - top != oldBottom - oldTop) {
            if (v instanceof HtcListItem) {
                // Views without the factory's nesting are left unchanged.
                if (((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof RelativeLayout) {
                    RelativeLayout root = (RelativeLayout) ((ViewGroup) v).getChildAt(0);
                    if (root.getChildCount() > 0 && root.getChildAt(0) instanceof HtcCheckBox) {
                        // Example: a row 48 px tall gets the rect (0, 0, 48, 48) in item
                        // coordinates, which replaces any earlier delegate.
                        v.setTouchDelegate(new TouchDelegate(new Rect(0, 0, bottom - top, bottom
                                - top), root.getChildAt(0)));
                    }
                }
            }
        }
    }
}
