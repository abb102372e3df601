// Stand-in for the device maker's action bar search field under its shrunk name (com.htc.lib1.cc.widget.r): a horizontal
// LinearLayout of an AutoCompleteTextView and a clear icon.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class r extends LinearLayout {

    private final AutoCompleteTextView text;
    private final ImageView clearIcon;

    public r(Context context) {
        this(context, null);
    }

    public r(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        text = new AutoCompleteTextView(context);
        text.setSingleLine(true);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        clearIcon = new ImageView(context);
        clearIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(clearIcon);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return text;
    }

    public void setClearIconVisibility(int visibility) {
        clearIcon.setVisibility(visibility);
    }

    public void setClearIconOnClickListener(OnClickListener listener) {
        clearIcon.setOnClickListener(listener);
    }
}
