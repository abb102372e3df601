/*
 * Touch listener that tints an action bar's "show all" text with the highlight color and turns its
 * indicator on while a finger is down, then restores both on release or cancel.
 */
package com.htc.android.mail.widget;

import android.view.MotionEvent;
import android.view.View;

import com.htc.android.mail.util.ListItemUtil;

class ActionBarTouchListener implements View.OnTouchListener {
    final ReadScreenMessageActionBar bar;
    final int defaultColor;
    ActionBarTouchListener(ReadScreenMessageActionBar bar, int defaultColor) {
        this.bar = bar;
        this.defaultColor =  defaultColor;
    }
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bar.showAllText.setTextColor(ListItemUtil.getHighlightBackgroundColor(bar.context));
                bar.indicatorButton.setColorOn(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bar.showAllText.setTextColor(defaultColor);
                bar.indicatorButton.setColorOn(false);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own press and click handling
        // still run.
        return false;
    }
}
