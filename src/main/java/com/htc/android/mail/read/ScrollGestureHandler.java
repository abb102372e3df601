/*
 * Holds the scroll state for a MailThreadWebView and sends its touch events through a
 * GestureDetector, whose listener GestureListener2 is given this handler. onTouch passes every
 * event to the detector. On up or cancel it also ends an active scroll, calling linkfy(false) on
 * the web view unless scrolling is locked. In this class only onTouch writes scrolling, and only
 * the setters write locked and flinging. currentX, currentY and velocity are only read, through
 * their getters.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

/**
 * Gesture handler for scrolling a MailThreadWebView.
 * 
 */
public class ScrollGestureHandler {
	
	/**
	 * the web view this handler works for
	 */
    MailThreadWebView owner;

    /**
     * Created once per handler, and getScroller always returns this same instance.
     */
    OverScroller scroller;
    
    /**
     * the gesture detector that receives the touch events
     */
    private GestureDetector gestureDetector;

    int currentX;

    int currentY;

    /**
     * is current scrolling operation fling type or not
     */
    boolean flinging = false;

    int pointerX;

    /**
     * current scrolling velocity
     */
    float velocity;

    /**
     * indicates the scrolling is locked or not
     */
    boolean locked;

    boolean scrolling;
    
    public ScrollGestureHandler(Context context, MailThreadWebView owner) {
        this.owner = owner;
        this.scroller = new OverScroller(context);
        setupGesture(context);
    }

    private void setupGesture(Context context) {
        GestureListener2 gestureListener = new GestureListener2(this);
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }

    public int getCurrentX() {
        return this.currentX;
    }

    public int getCurrentY() {
        return this.currentY;
    }

    public float getVelocity() {
        return this.velocity;
    }

    public boolean onTouch(MotionEvent event) {
        // The detector sees every event first, and its result is returned unchanged. The up/cancel
        // handling below only adds scroll cleanup.
        boolean handled = this.gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // linkfy(false) is called only when a scroll ends while not locked, and scrolling
                // is cleared in either case.
                if (this.scrolling) {
                    if (!(this.locked))
                        this.owner.linkfy(false);
                    this.scrolling = false;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    public boolean isScrolling() {
        return this.scrolling;
    }
    
    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public boolean isFlinging() {
        return this.flinging;
    }

    public void setFlinging(boolean isFlinging) {
        this.flinging = isFlinging;
    }
    
    public OverScroller getScroller() {
        return this.scroller;
    }
}
