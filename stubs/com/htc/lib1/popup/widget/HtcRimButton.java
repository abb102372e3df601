// Stand-in for the device maker's rimmed button (com.htc.lib1.popup.widget.HtcRimButton): a Button with an optional
// icon before its text.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcRimButton extends Button {

    public HtcRimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the icon before the text; null removes it. */
    public void setIconDrawable(Drawable icon) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
    }
}
