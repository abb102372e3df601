/*
 * Computes animated scroll positions over time in two modes: a timed scroll eased by a spline, an
 * interpolator or a built-in viscous curve, and a fling that slows at a constant rate and is
 * clamped to bounds. fling() sets the start, bounds, duration and final position and clears the
 * finished flag. The caller then calls computeScrollOffset() repeatedly and reads getCurrX() and
 * getCurrY() after each call. Both modes measure elapsed time from startTime on the animation
 * clock.
 */
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
    private static final int FLING_MODE = 1;
    private static final int SCROLL_MODE = 0;
    /**
     * Constant deceleration in pixels per second squared, fixed at construction from screen
     * density and the platform scroll friction.
     */
    private final float deceleration;
    private float deltaX;
    private float deltaY;
    private int duration;
    private float durationReciprocal;
    private int finalX;
    private int finalY;
    private boolean finished;
    private int mode;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Direction cosines of the fling velocity, which spread the distance along the path between x
     * and y; each fling overwrites both.
     */
    private float coeffX = 0.0f;
    private float coeffY = 1.0f;
    private int currX;
    private int currY;
    private Interpolator interpolator;
    private int startX;
    private int startY;
    private long startTime;
    private HuxApi spline;
    private float velocity;
    private float viscousCoeff;
    private float viscousScale;

    public FlingScroller(Context context, Interpolator interpolator) {
        this.finished = true;
        this.interpolator = interpolator;
        // For example, density 2 and friction 0.015 give 2 × 160 × 385.826 × 0.015 ≈ 1852 pixels
        // per second squared.
        this.deceleration = context.getResources().getDisplayMetrics().density * 160.0f * 385.826f * ViewConfiguration.getScrollFriction();
    }

    public FlingScroller(Context context) {
        this(context, null);
    }

    public final int getCurrX() {
        return this.currX;
    }

    public final int getCurrY() {
        return this.currY;
    }

    /**
     * Moves currX and currY to the current time. It returns false only when already finished, so
     * the call that reaches the end still returns true and the caller draws the final position
     * once.
     */
    public boolean computeScrollOffset() {
        if (this.finished) {
            return false;
        }
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
        if (timePassed < this.duration) {
            float distance;
            switch (this.mode) {
                case SCROLL_MODE:
                    // Fraction of the duration elapsed, from 0 up to just below 1.
                    distance = ((float) timePassed) * this.durationReciprocal;
                    if (this.spline != null) {
                        // A spline takes precedence and skips the early-finish check, so a spline
                        // scroll ends only when its time runs out.
                        this.currX = (int) this.spline.interpolate(0.0f, timePassed, this.startX, this.deltaX, this.duration);
                        this.currY = (int) this.spline.interpolate(0.0f, timePassed, this.startY, this.deltaY, this.duration);
                        break;
                    }
                    if (this.interpolator == null) {
                        distance = viscousFluid(distance);
                    } else {
                        distance = this.interpolator.getInterpolation(distance);
                    }
                    this.currX = this.startX + Math.round(this.deltaX * distance);
                    this.currY = this.startY + Math.round(distance * this.deltaY);
                    if (this.currX == this.finalX && this.currY == this.finalY) {
                        this.finished = true;
                    }
                    break;
                case FLING_MODE:
                    // Elapsed seconds; the next line gives distance along the fling direction as
                    // v·t − a·t²/2, e.g. v 3000, a 1852 and t 0.5 give 1500 − 231.5 = 1268.5
                    // pixels.
                    distance = ((float) timePassed) / 1000.0f;
                    float distance2 = (this.velocity * distance) - (((this.deceleration * distance) * distance) / 2.0f);
                    this.currX = this.startX + Math.round(this.coeffX * distance2);
                    this.currX = Math.min(this.currX, this.maxX);
                    this.currX = Math.max(this.currX, this.minX);
                    this.currY = this.startY + Math.round(distance2 * this.coeffY);
                    this.currY = Math.min(this.currY, this.maxY);
                    this.currY = Math.max(this.currY, this.minY);
                    // Ends early once both coordinates reach the final point, as happens when a
                    // bound clamps the motion before time runs out.
                    if (this.currX == this.finalX && this.currY == this.finalY) {
                        this.finished = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Past the duration, snaps to the final point so rounding never leaves it short.
            this.currX = this.finalX;
            this.currY = this.finalY;
            this.finished = true;
        }
        return true;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        this.mode = FLING_MODE;
        this.finished = false;
        // Combined speed; the time and distance below depend only on this magnitude.
        float velocity = (float) Math.hypot((double) velocityX, (double) velocityY);
        this.velocity = velocity;
        // Time in milliseconds for the speed to fall to zero, e.g. 1000 × 3000 / 1852 ≈ 1619 ms.
        this.duration = (int) ((1000.0f * velocity) / this.deceleration);
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        // With zero velocity both cosines become 1, but the total distance is 0, so the final
        // point is the start clamped to bounds.
        this.coeffX = velocity == 0.0f ? 1.0f : ((float) velocityX) / velocity;
        this.coeffY = velocity == 0.0f ? 1.0f : ((float) velocityY) / velocity;
        // Stopping distance v²/(2a), e.g. 3000² / 3704 ≈ 2429 pixels, truncated to an int.
        int totalDistance = (int) ((velocity * velocity) / (2.0f * this.deceleration));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.finalX = startX + Math.round(this.coeffX * ((float) totalDistance));
        this.finalX = Math.min(this.finalX, this.maxX);
        this.finalX = Math.max(this.finalX, this.minX);
        this.finalY = startY + Math.round(this.coeffY * ((float) totalDistance));
        this.finalY = Math.min(this.finalY, this.maxY);
        this.finalY = Math.max(this.finalY, this.minY);
        // Drops any spline so that a later scroll-mode pass falls back to the interpolator or the
        // viscous curve.
        this.spline = null;
    }

    // viscous fluid easing curve: exponential approach, then exponential decay from 1/e
    private float viscousFluid(float x) {
        float f;
        // At x = 1 both branches give 1/e, so the curve has no jump; the result is then multiplied
        // by viscousScale.
        x *= this.viscousCoeff;
        if (x < 1.0f) {
            f = x - (1.0f - ((float) Math.exp((double) (-x))));
        } else {
            float start = 0.36787945f;
            f = start + ((1.0f - start) * (1.0f - ((float) Math.exp((double) (1.0f - x)))));
        }
        return f * this.viscousScale;
    }
}
