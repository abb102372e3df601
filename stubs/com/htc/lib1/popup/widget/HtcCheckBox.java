// Stand-in for the device maker's check box (com.htc.lib1.popup.widget.HtcCheckBox): a CheckBox.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class HtcCheckBox extends CheckBox {

    public HtcCheckBox(Context context) {
        this(context, null);
    }

    public HtcCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the state; a non-null drawable replaces the check mark. */
    public void a(boolean checked, Drawable buttonDrawable) {
        if (buttonDrawable != null) setButtonDrawable(buttonDrawable);
        setChecked(checked);
    }
}
