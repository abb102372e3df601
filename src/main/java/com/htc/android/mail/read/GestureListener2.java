package com.htc.android.mail.read;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Follows the scrolls and flings of the thread web view for its ScrollGestureHandler: a fling is
 * run on the handler's scroller between the top of the page and its last scroll position
 * (currentX and currentY), so the overlays can be made ready where the fling will end.
 */
class GestureListener2 extends GestureDetector.SimpleOnGestureListener {

    final ScrollGestureHandler handler;

    GestureListener2(ScrollGestureHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch during a fling stops it where it is and clears the lock the fling set.
        if (handler.flinging) {
            handler.scroller.forceFinished(true);
            handler.flinging = false;
            handler.locked = false;
        }
        // Kept for the handler; the down event is not reported as handled.
        handler.pointerX = (int) e.getX();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        handler.scrolling = true;
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        MailThreadWebView view = handler.owner;
        // The furthest the page can scroll: range 3000 and extent 800 give 2200; a page shorter
        // than the view gives 0.
        int maxY = Math.max(0, view.getComputeVerticalScrollRange() - view.getComputeVerticalScrollExtent());
        handler.currentX = 0;
        handler.currentY = maxY;
        handler.velocity = velocityY;
        // The velocity is negated, so a swipe up (negative velocityY) scrolls the page down. The
        // fling stays at x 0 and is held to 0..maxY vertically.
        handler.scroller.fling(0, view.getScrollY(), 0, (int) -velocityY, 0, 0, 0, maxY);
        handler.flinging = true;
        // Links are looked for once the fling has stopped (computeScroll unlocks).
        handler.locked = true;
        return false;
    }
}
