// Stand-in for the device maker's two-line list text (com.htc.lib1.popup.widget.HtcListItem2LineText): a vertical LinearLayout of a primary and a secondary TextView.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItem2LineText extends LinearLayout {

    private final TextView primary;
    private final TextView secondary;

    public HtcListItem2LineText(Context context) {
        this(context, null);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        primary = new TextView(context);
        primary.setSingleLine(true);
        secondary = new TextView(context);
        addView(primary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPrimaryText(CharSequence text) {
        primary.setText(text);
    }

    public void setPrimaryText(int resId) {
        primary.setText(resId);
    }

    public CharSequence getPrimaryText() {
        return primary.getText();
    }

    public TextView getPrimaryTextView() {
        return primary;
    }

    public void setSecondaryText(CharSequence text) {
        secondary.setText(text);
    }

    public void setSecondaryText(int resId) {
        secondary.setText(resId);
    }

    public CharSequence getSecondaryText() {
        return secondary.getText();
    }

    public TextView getSecondaryTextView() {
        return secondary;
    }

    public int getSecondaryTextVisibility() {
        return secondary.getVisibility();
    }

    public void setPrimaryTextVisibility(int visibility) {
        primary.setVisibility(visibility);
    }

    public void setSecondaryTextVisibility(int visibility) {
        secondary.setVisibility(visibility);
    }

    public void setSecondaryTextSingleLine(boolean single) {
        secondary.setSingleLine(single);
    }

    public void setPrimaryTextStyle(int style) {
        primary.setTextAppearance(style);
    }

    public void setSecondaryTextStyle(int style) {
        secondary.setTextAppearance(style);
    }
}
