/*
 * Forwards key-down, key-up and touch events from a list row to an optional ClickAnimationWrapper;
 * each dispatch does nothing until setListener supplies one. Rows call these before their own
 * handling and use hasListener to decide text padding.
 */
package com.htc.android.mail.widget.simpleListItem;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.android.mail.util.ClickAnimationWrapper;

/**
 * to dispatch key/touch event to ClickAnimationWrapper
 *
 */
public class KeyEventDispatcher {

    private View view;
    private ClickAnimationWrapper listener;

    public KeyEventDispatcher(View view) {
        this.view = view;
    }

    /**
     * Passing null turns forwarding off again and makes hasListener return false.
     */
    public void setListener(ClickAnimationWrapper listener) {
        this.listener = listener;
    }

    public void dispatchKeyDown(int keyCode, KeyEvent event) {
        if (this.listener != null)
            this.listener.onKeyDown(keyCode, event);

    }

    public void dispatchKeyUp(int keyCode, KeyEvent event) {
        if (this.listener != null)
            this.listener.onKeyUp(keyCode, event);

    }

    public void dispatchTouch(MotionEvent event) {
        if (this.listener != null)
            this.listener.onTouchEvent(event);
    }

    public boolean hasListener() {
        return (listener != null);
    }
}
