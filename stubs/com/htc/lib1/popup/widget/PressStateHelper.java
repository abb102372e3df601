// Stand-in for the device maker's press tracker (com.htc.lib1.popup.widget.PressStateHelper): follows the touches on a
// view and tells a listener of press, release and cancel.
package com.htc.lib1.popup.widget;

import android.view.MotionEvent;
import android.view.View;

public class PressStateHelper {

    /** Told when the view is pressed, released over itself, or the press is cancelled. */
    public interface OnPressListener {
        void onPress(View parent);

        void onRelease(View parent);

        void onCancel(View parent);
    }

    private final View view;
    private OnPressListener listener;
    private boolean pressed;

    public PressStateHelper(View view) {
        this.view = view;
    }

    public void setOnPressListener(OnPressListener listener) {
        this.listener = listener;
    }

    /** Feeds a touch event of the view; returns nothing of its own, the view handles the event as usual. */
    public void onTouchEvent(MotionEvent event) {
        if (listener == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                listener.onPress(view);
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    boolean inside = event.getX() >= 0 && event.getY() >= 0
                            && event.getX() < view.getWidth() && event.getY() < view.getHeight();
                    if (inside) listener.onRelease(view);
                    else listener.onCancel(view);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    listener.onCancel(view);
                }
                break;
            default:
                break;
        }
    }
}
