/*
 * Filters a view's touch stream and hands it to a GestureDetector driving GestureListener. It
 * rewrites the X of scroll events to a tracked position, so a mostly vertical drag keeps X fixed.
 * The scroll flags, lastScrollEvent and lastTouchX are package fields written both here and by the
 * listener. Events must come in order from an ACTION_DOWN; events from another down sequence are
 * dropped.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureHandler {

    private MotionEvent downEvent;
    private MotionEvent previousEvent;
    private GestureDetector gestureDetector;
    boolean isScrolling = false;
    boolean isSnapScrollMode = false;
    boolean isSnapScrolling = false;
    final SnapModeTracker snapModeTracker;

    boolean scrollStarted = false;

    private float touchDeltaX;
    MotionEvent lastScrollEvent;
    float lastTouchX;

    public TouchGestureHandler(Context context) {
        snapModeTracker = new SnapModeTracker(context);
        initGestureDetector(context);
    }

    private void initGestureDetector(Context context) {
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        GestureListener listener = new GestureListener(this, touchSlop);
        gestureDetector = new GestureDetector(context, listener);
    }

    /**
     * Process event with gesture detector
     *
     * @return Whether gesture handles the event
     */
    public boolean handleTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        boolean ret = false;
        // Any other action returns false without touching state.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_UP) {
                // isSnapScrolling is not cleared here; onDown clears it for the next gesture.
                isScrolling = false;
                isSnapScrollMode = false;
            }
            ret = handleTouch(event);
        }

        return ret;
    }
    /**
     * Helper method to handle the touch on the view.
     */
    private boolean handleTouch(MotionEvent event) {
        boolean processed = false;

        if (!isValidTouchSequence(event)) {
            return processed;
        }

        if (previousEvent != null) {
            // previousEvent is copied before X is rewritten below, so the delta uses raw
            // positions. For example, X of 120 and then 110 gives 10.
            touchDeltaX = previousEvent.getX() - event.getX();
        }
        previousEvent = MotionEvent.obtain(event);

        // The tracker sees the down before the detector does, so onScroll starts from mode none.
        snapModeTracker.handleTouchEvent(event); // update down position

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // recover long press flag to be enabled
            gestureDetector.setIsLongpressEnabled(true);
            downEvent = MotionEvent.obtain(event);
        }

        processed = gestureDetector.onTouchEvent(event);

        // only when the gesture detector did not consume the event
        if (!processed && isScrolling) {
            // update lastTouchX
            if (!isSnapScrolling) {
                // When the detector does not consume an event mid-scroll, X advances here by the
                // raw delta unless snap scrolling holds it.
                lastTouchX -= touchDeltaX;
            }
            event.setLocation(lastTouchX, event.getY());
        }

        return processed;
    }
    /**
     * Check if the touch event belongs to the current down sequence.
     */
    private boolean isValidTouchSequence(MotionEvent event) {
        // Pointers added later share the down time of the first down, so they pass this check.
        return event.getAction() == MotionEvent.ACTION_DOWN
                || (downEvent != null && downEvent.getDownTime() == event.getDownTime());
    }
}
