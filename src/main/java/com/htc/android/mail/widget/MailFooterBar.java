/*
 * A footer bar built on AbstractMailFooterBar. setButtonCount rebuilds the buttons only when the
 * count changes, disableDivider marks the buttons as custom and turns the divider off, and
 * updateBackgroundStyle applies a footer style only when isDeviceFlagOne is true.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.htc.android.mail.MailUtils;
import com.htc.lib1.popup.widget.HtcFooterButton;

public class MailFooterBar extends AbstractMailFooterBar {
    
    public MailFooterBar(Context context) {
        super(context);

    }
    
    public MailFooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    /**
     * Asking for the current count does nothing; any other count removes every child view before
     * addButtons creates the new set.
     */
    public void setButtonCount(int number) {
        if (number != getButtonCount()) {
            super.removeAllViews();
            addButtons(number);
        }
    }
    
    @Override
    public HtcFooterButton getButton(int id) {
        return super.getButton(id);
    }

    @Override
    public int getButtonCount() {
        return super.getButtonCount();
    }

    public void disableDivider() {
        customButtons = true;
        setDividerEnabled(false);
    }

    /**
     * Does nothing when the device flag is off or the context or its resources are null; otherwise
     * it passes the inverse of isResourceFlagSet to setFooterStyle and then sets the background
     * mode.
     */
    public void updateBackgroundStyle(Context context) {
        if (MailUtils.isDeviceFlagOne()) {
            if (context == null) {
                return;
            }
            Resources resources = context.getResources();

            if (resources == null) {
                return;
            }

            if (MailUtils.isResourceFlagSet(resources)) {
                setFooterStyle(false);
            } else {
                setFooterStyle(true);
            }
            setBackgroundStyleMode(9);
        }
    }
}
