/*
 * Flag variant of HtcCompoundButton whose constructors chain down to a default style attribute,
 * with a matching default style resource supplied through getDefStyleRes. Its display flags are
 * set before initialization runs.
 */
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.CcResources;

public class HtcFlagButton extends HtcCompoundButton {

    public HtcFlagButton(Context context) {
        this(context,null);
    }

    public HtcFlagButton(Context context, AttributeSet attrs) {
        this(context, attrs, CcResources.AttrRes.htcFlagButtonStyle);
    }

    public HtcFlagButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // These three inherited flags are assigned before init is called, so init already runs
        // with them set.
        showBackground = false;
        iconOnly = true;
        flagStyle = true;
        init(context, attrs, defStyle);
    }

    @Override
    protected int getDefStyleRes() {
        return CcResources.StyleRes.HtcCompoundButton_HtcFlagButton;
    }
}
