// Stand-in for the device maker's badge and stamp row (com.htc.lib1.popup.widget.HtcListItem7Badges1LineBottomStamp):
// a horizontal LinearLayout of six badge ImageViews (slots 0-5), a flag button (slot 6) and a text stamp.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItem7Badges1LineBottomStamp extends LinearLayout {

    private static final int FLAG_SLOT = 6;
    private final View[] slots = new View[7];
    private final HtcFlagButton flagButton;
    private final TextView stamp;

    public HtcListItem7Badges1LineBottomStamp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        for (int i = 0; i < FLAG_SLOT; i++) {
            ImageView badge = new ImageView(context);
            badge.setVisibility(GONE);
            slots[i] = badge;
            addView(badge);
        }
        flagButton = new HtcFlagButton(context);
        flagButton.setVisibility(GONE);
        slots[FLAG_SLOT] = flagButton;
        addView(flagButton);
        stamp = new TextView(context);
        stamp.setSingleLine(true);
        addView(stamp);
    }

    /** Sets the image of a badge slot. */
    public void a(int slot, int drawableId) {
        ((ImageView) slots[slot]).setImageResource(drawableId);
    }

    /** Shows or hides a slot; slot 6 is the flag button. */
    public void a(int slot, boolean visible) {
        slots[slot].setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTextStamp(CharSequence text) {
        stamp.setText(text);
    }

    public void setFlagButtonChecked(boolean checked) {
        flagButton.setChecked(checked);
    }

    public void setFlagButtonClickable(boolean clickable) {
        flagButton.setClickable(clickable);
    }
}
