// Stand-in for the device maker's centred one-line list text (com.htc.lib1.popup.widget.HtcListItem1LineCenteredText):
// a horizontal LinearLayout of an optional leading view (such as a progress spinner) and a TextView.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItem1LineCenteredText extends LinearLayout {

    private final TextView text;
    private View leading;

    public HtcListItem1LineCenteredText(Context context) {
        this(context, null);
    }

    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        text = new TextView(context);
        text.setSingleLine(true);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }

    /** Centres the text across the row, or puts it back at the start. */
    public void setGravityCenterHorizontal(boolean center) {
        setGravity((center ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
    }

    /** Puts a view before the text, in place of any earlier one. */
    public void setView(View view) {
        if (leading != null) removeView(leading);
        leading = view;
        if (view != null) addView(view, 0);
    }
}
