// Stand-in for the device maker's two-state image button (com.htc.lib1.popup.widget.HtcCompoundButton): a CompoundButton
// that shows one drawable when checked and another when not.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class HtcCompoundButton extends CompoundButton {

    /** Whether the button keeps a background behind its icon. */
    protected boolean showBackground = true;
    /** Whether the button shows only its icon. */
    protected boolean iconOnly;
    /** Whether the button is styled as a flag. */
    protected boolean flagStyle;
    /** Slot 3 is shown when checked, slot 4 when not. */
    private Drawable[] stateDrawables;

    public HtcCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcCompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }

    public HtcCompoundButton(Context context, int defStyle, boolean iconOnly, boolean showBackground) {
        super(context, null, defStyle, 0);
        this.iconOnly = iconOnly;
        this.showBackground = showBackground;
        init(context, null, defStyle);
    }

    /** Applies the style flags: no background unless it is to be shown; a flag shows a star. */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        if (flagStyle) {
            setButtonDrawable(android.R.drawable.btn_star);
        }
        if (!showBackground) {
            setBackground(null);
        }
        if (iconOnly) {
            setText(null);
        }
    }

    protected int getDefStyleRes() {
        return 0;
    }

    /** Sets the state, the drawables (slot 3 checked, slot 4 unchecked) and the style flags. */
    public void a(boolean checked, Drawable[] drawables, boolean iconOnly, boolean showBackground) {
        this.stateDrawables = drawables;
        this.iconOnly = iconOnly;
        this.showBackground = showBackground;
        init(getContext(), null, 0);
        setChecked(checked);
        updateStateDrawable();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateStateDrawable();
    }

    private void updateStateDrawable() {
        if (stateDrawables != null && stateDrawables.length > 4) {
            setButtonDrawable(isChecked() ? stateDrawables[3] : stateDrawables[4]);
        }
    }
}
