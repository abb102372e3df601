// Stand-in for the device maker's image button (com.htc.lib1.popup.widget.HtcImageButton): an ImageButton whose icon
// can be lit in the highlight colour and whose presses can be reported.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class HtcImageButton extends ImageButton {

    private PressStateHelper pressHelper;

    public HtcImageButton(Context context) {
        this(context, null);
    }

    public HtcImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int resId) {
        setImageResource(resId);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    /** Tints the icon in the theme's accent colour while on. */
    public void setColorOn(boolean on) {
        if (on) {
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
            setColorFilter(value.data);
        } else {
            clearColorFilter();
        }
    }

    public void setOnPressAnimationListener(PressStateHelper.OnPressListener listener) {
        if (pressHelper == null) pressHelper = new PressStateHelper(this);
        pressHelper.setOnPressListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressHelper != null) pressHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
