// Stand-in for the device maker's labelled list row (com.htc.lib1.popup.widget.HtcListItemLabeledLayout): a vertical
// LinearLayout whose first child is the label TextView, above the children the layout gives it.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemLabeledLayout extends LinearLayout {

    private final TextView label;

    public HtcListItemLabeledLayout(Context context) {
        this(context, null);
    }

    public HtcListItemLabeledLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabelText(String text) {
        label.setText(text);
    }
}
