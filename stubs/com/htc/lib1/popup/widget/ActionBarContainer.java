// Stand-in for the device maker's action bar container (com.htc.lib1.popup.widget.ActionBarContainer): a horizontal
// LinearLayout for an action bar's custom view, whose centre view fills the space between its start and end.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ActionBarContainer extends LinearLayout {

    public ActionBarContainer(Context context) {
        this(context, null);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Adds a view that takes the free width of the bar. */
    public void addCenterView(View view) {
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
}
