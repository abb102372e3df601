/*
 * Classifies each scroll step by the angle of its movement and keeps a sticky snap mode: none,
 * mostly horizontal or mostly vertical.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.view.MotionEvent;

class SnapModeTracker {

    private float snapRange = 16f;
    private int snapMode = 0; // 0: none; 1: mostly horizontal; 2: mostly vertical
    private int downX = -1;
    private int downY = -1;
    private float accumX = 0.f;
    private float accumY = 0.f;
    private float snapScale = 0.f;

    SnapModeTracker(Context context) {

    }

    void updateSnapState(float distanceX, float distanceY) {
        // The angle runs from 0 for pure horizontal movement to about 1.571 for pure vertical
        // movement. For example, distances 3 and 10 give about 1.28, which is above 1.04, so mode
        // 2 starts.
        snapScale = computeAngle(Math.round(distanceX), Math.round(distanceY));
        // Hysteresis: vertical snap holds until the angle drops below 0.8, and horizontal snap
        // holds until it rises above 0.4.
        if (snapMode != 0) {
            if (snapMode == 2 && snapScale < 0.8f) {
                snapMode = 0;
            }
            if (snapMode == 1 && snapScale > 0.4f) {
                snapMode = 0;
            }
        } else if (snapScale < 0.25f) {
            snapMode = 1;
            snapScale = (0 + snapScale) / 2f;
        } else if (snapScale > 1.04f) {
            snapMode = 2;
            snapScale = (2 + snapScale) / 2f;

        }
    }

    void handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Only a new down clears the mode; up and cancel leave it as it is.
                snapMode = 0;
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                downX = -1;
                downY = -1;
                accumX = 0.f;
                accumY = 0.f;
                break;
            }
        }
    }

    boolean isZoomingIn() {
        return snapMode == 2;
    }

    boolean isSnapping() {
        return snapMode != 0;
    }

    private float computeAngle(int distanceX, int distanceY) {
        int x = Math.abs(distanceX);
        int y = Math.abs(distanceY);

        return (float) Math.atan2(y, x);
    }

}
