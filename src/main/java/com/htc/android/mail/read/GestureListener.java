/*
 * Keeps a synthetic horizontal touch position in the shared TouchGestureHandler fields as the
 * detector reports gestures. onDown clears the scroll and snap flags and seeds lastTouchX.
 * onScroll trims the touch slop from the first step and updates the snap tracker. It then either
 * moves lastTouchX with the finger or holds it while the tracker reports mostly vertical movement,
 * and writes the result into e2's X. onFling holds X the same way. onDown must run before
 * onScroll, which reads lastScrollEvent.
 */
package com.htc.android.mail.read;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * The event-time checks below run only when assertions are enabled for TouchGestureHandler.
     */
    private static final boolean assertionsOff = !TouchGestureHandler.class.desiredAssertionStatus();

    final TouchGestureHandler touchHandler;
    final int touchSlop;

    GestureListener(TouchGestureHandler handler, int slop) {
        touchHandler = handler;
        touchSlop = slop;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (MailSettings.debugLog)
            Logger.debug("ContentViewGestureHandler", "onDown>");

        touchHandler.scrollStarted = false;
        touchHandler.isSnapScrolling = false;
        touchHandler.isSnapScrollMode = false;

        // A copy is kept so a later onScroll can start snap mode from this X.
        touchHandler.lastScrollEvent = MotionEvent.obtain(e);
        touchHandler.lastTouchX = touchHandler.lastScrollEvent.getX();

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!assertionsOff && e1.getEventTime() > e2.getEventTime()) {
            throw new AssertionError();
        }

        touchHandler.isScrolling = true;
        float scaledDistanceX = distanceX;
        if (!touchHandler.scrollStarted) {
            touchHandler.scrollStarted = true;

            // remove the touch slop from the first scroll distance
            double length = Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));
            // The slop is removed only on the first step, and the length guard avoids dividing by
            // zero. Example: distances 30 and 40 give length 50, and slop 8 gives a factor of
            // 42/50 = 0.84, so the tracker sees 25.2 and 33.6.
            if (length > 0.001) {
                double scale = Math.max(0, length - touchSlop) / length;
                scaledDistanceX = (float)(distanceX * scale);
                distanceY = (float)(distanceY * scale);
            }
        }

        touchHandler.snapModeTracker.updateSnapState(scaledDistanceX, distanceY); // update state

        if (touchHandler.snapModeTracker.isSnapping()) {
            if (touchHandler.snapModeTracker.isZoomingIn()) {
                touchHandler.isSnapScrolling = true;

                // On entering mostly vertical snap, X is reset to the previous scroll event's X
                // and is not moved while snapping lasts.
                if (!touchHandler.isSnapScrollMode) {
                    if (MailSettings.debugLog)
                        Logger.debug("ContentViewGestureHandler", "start SnapScrollMode>");
                    touchHandler.lastTouchX = touchHandler.lastScrollEvent.getX();
                    touchHandler.isSnapScrollMode = true;
                }
            } else {
                // reset flags
                touchHandler.isSnapScrolling = false;
                touchHandler.isSnapScrollMode = false;
                touchHandler.lastTouchX -= distanceX;
            }
        } else if (!touchHandler.isSnapScrolling) {
            // With no snap and no earlier snap scroll, X follows the finger; distanceX is previous
            // minus current, so subtracting it tracks the motion. If isSnapScrolling is still set,
            // X stays held.
            touchHandler.lastTouchX -= distanceX;
        }

        // keep Y, replace X with the tracked position
        e2.setLocation(touchHandler.lastTouchX, e2.getY());
        touchHandler.lastScrollEvent = MotionEvent.obtain(e2);

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!assertionsOff && e1.getEventTime() > e2.getEventTime()) {
            throw new AssertionError();
        }

        // pin the X position while snap scrolling
        if (touchHandler.isSnapScrolling) {
            e2.setLocation(touchHandler.lastTouchX, e2.getY());
        }

        return true;
    }
}
