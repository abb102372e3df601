// Stand-in for the device maker's one-line list text (com.htc.lib1.popup.widget.HtcListItemSingleText): a LinearLayout
// whose first child is the TextView.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemSingleText extends LinearLayout {

    private final TextView text;

    public HtcListItemSingleText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        text = new TextView(context);
        text.setSingleLine(true);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }

    public void setText(int resId) {
        text.setText(resId);
    }
}
