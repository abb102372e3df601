// Stand-in for the device maker's action bar title under its shrunk name (com.htc.lib1.cc.widget.k): a horizontal
// LinearLayout of a primary and a secondary text, one above the other, and an optional drop-down arrow; views added by
// the caller go after them.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class k extends LinearLayout {

    private final TextView primary;
    private final TextView secondary;
    private final ImageView arrow;

    public k(Context context) {
        this(context, (AttributeSet) null);
    }

    /** style 3 is the drop-down title, whose primary text is larger. */
    public k(Context context, int style) {
        this(context, (AttributeSet) null);
        if (style == 3) primary.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
    }

    public k(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        primary = new TextView(context);
        primary.setSingleLine(true);
        primary.setEllipsize(TextUtils.TruncateAt.END);
        primary.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        secondary = new TextView(context);
        secondary.setSingleLine(true);
        secondary.setEllipsize(TextUtils.TruncateAt.END);
        secondary.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle);
        texts.addView(primary);
        texts.addView(secondary);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        arrow = new ImageView(context);
        arrow.setImageResource(android.R.drawable.arrow_down_float);
        arrow.setVisibility(GONE);
        addView(arrow);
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

    public void setSecondaryText(CharSequence text) {
        secondary.setText(text);
    }

    public void setSecondaryText(int resId) {
        secondary.setText(resId);
    }

    public TextView getPrimaryView() {
        return primary;
    }

    public TextView getSecondaryView() {
        return secondary;
    }

    public void setPrimaryVisibility(int visibility) {
        primary.setVisibility(visibility);
    }

    public void setSecondaryVisibility(int visibility) {
        secondary.setVisibility(visibility);
    }

    /** Shows the drop-down arrow after the texts. */
    public void setArrowEnabled(boolean enabled) {
        arrow.setVisibility(enabled ? VISIBLE : GONE);
    }
}
