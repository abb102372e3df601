/*
 * Gives a view press feedback by shrinking it slightly while it is touched or key-pressed, and
 * restoring it on release. onTouchEvent routes each event to one of two handlers. In highlight
 * mode, AnimatorSets run, and DownAnimatorListener and UpAnimatorListener update the shared
 * pressed and animating flags and notify ClickAnimationListeners. In the other mode, the scale is
 * set directly and the same flags are updated inline. The pressed scale comes from the view's
 * current size and an inset dimension. A release acts only while pressed is true, so it has to
 * follow a down.
 */
package com.htc.android.mail.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.htc.android.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ClickAnimationWrapper {

    /**
     * Both durations derive from the platform tap timeout using integer division. The release is a
     * third of it and the press half, so the view springs back faster than it sinks.
     */
    private static final int pressDuration = (ViewConfiguration.getTapTimeout() / 2);

    private static final int releaseDuration = (ViewConfiguration.getTapTimeout() / 3);

    private Context context;

    /**
     * Held weakly, so the wrapper does not keep the view alive. Each method quietly skips its work
     * once the view has been collected.
     */
    private WeakReference<View> targetView;

    /**
     * Consulted only when hasSecondaryView is true. Its background is cleared at the start of a
     * highlighted press.
     */
    private WeakReference<View> secondaryView;

    private AnimatorSet pressAnimator;

    private AnimatorSet releaseAnimator;

    /**
     * Chooses between animated feedback in handleHighlightTouch and instant scaling in
     * handleScaleTouch. It is set once, in the constructor.
     */
    private boolean highlightMode;

    /**
     * Set true in the constructor. While true, down events recompute the pressed scale from the
     * view's current size.
     */
    private boolean autoScaleEnabled;

    private boolean hasSecondaryView;

    /**
     * True from the start of a press until a release or cancel resets it. Release handling checks
     * this flag, so a release without a matching press does nothing.
     */
    private boolean pressed;

    private boolean downAnimating;

    private boolean upAnimating;

    /**
     * Scale factors at full press. computePressedScale writes them and leaves their previous
     * values in place when the view has zero width or height.
     */
    private float pressedScaleX;

    private float pressedScaleY;

    private float normalScaleX = 1.0f;

    private float normalScaleY = 1.0f;

    public interface ClickAnimationListener {

        void onDownStart();

        void onDownCancel();

        void onDownEnd();

        void onUpStart();

        void onUpCancel();

        void onUpEnd();
    }

    /**
     * In highlight mode the animator listeners notify these in list order. The instant-scale path
     * never calls them.
     */
    ArrayList<ClickAnimationListener> listeners = null;

    /**
     * In highlight mode the press is animated, else the scale changes at once; the pressed scale
     * follows the view's size at each press.
     */
    public ClickAnimationWrapper(Context context, View target, boolean highlightMode) {
        this.context = context;
        this.targetView = new WeakReference<View>(target);
        this.highlightMode = highlightMode;
        this.autoScaleEnabled = true;
        this.listeners = new ArrayList<ClickAnimationListener>();
    }

    /**
     * These package-private setters are called both by the animator listeners and by the
     * instant-scale path, so both modes keep the same flags.
     */
    final void beginPress() {
        this.pressed = true;
        this.downAnimating = true;
    }

    final void finishDownAnimation() {
        this.downAnimating = false;
    }

    final void cancelDownAnimation() {
        this.downAnimating = false;
    }

    final void startUpAnimation() {
        this.upAnimating = true;
    }

    /**
     * Finishing or cancelling the up phase also clears pressed, which is how a completed release
     * ends the press.
     */
    final void finishUpAnimation() {
        this.pressed = false;
        this.upAnimating = false;
    }

    final void cancelUpAnimation() {
        this.pressed = false;
        this.upAnimating = false;
    }

    /**
     * Shrinks the view by a fixed pixel gap on each axis, so a larger view gets a factor closer to
     * 1. Example: a 200x100 view with a gap of 10 gives 190/200 = 0.95 horizontally and 90/100 =
     * 0.9 vertically. The zero checks avoid dividing by a zero size.
     */
    private void computePressedScale() {
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                int height = target.getHeight();
                if (height != 0) {
                    int width = target.getWidth();
                    if (width != 0) {
                        float factor = this.context.getResources().getDimension(R.dimen.cilck_animation_wrappper_auto_scale_gap);
                        this.pressedScaleX = (((float) width) - factor) / ((float) width);
                        this.pressedScaleY = (((float) height) - factor) / ((float) height);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds both sets from the current scale fields, so it has to run after
     * computePressedScale. The press set accelerates from normal to pressed scale, the release set
     * decelerates back, and each set gets its own listener that drives the shared flags.
     */
    private void buildAnimators() {
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                ObjectAnimator pressScaleX = ObjectAnimator.ofFloat(target, "scaleX", new float[]{this.normalScaleX, this.pressedScaleX});
                pressScaleX.setInterpolator(new AccelerateInterpolator());
                pressScaleX.setDuration((long) pressDuration);
                ObjectAnimator pressScaleY = ObjectAnimator.ofFloat(target, "scaleY", new float[]{this.normalScaleY, this.pressedScaleY});
                pressScaleY.setInterpolator(new AccelerateInterpolator());
                pressScaleY.setDuration((long) pressDuration);
                ObjectAnimator releaseScaleX = ObjectAnimator.ofFloat(target, "scaleX", new float[]{this.pressedScaleX, this.normalScaleX});
                releaseScaleX.setInterpolator(new DecelerateInterpolator());
                releaseScaleX.setDuration((long) releaseDuration);
                ObjectAnimator releaseScaleY = ObjectAnimator.ofFloat(target, "scaleY", new float[]{this.pressedScaleY, this.normalScaleY});
                releaseScaleY.setInterpolator(new DecelerateInterpolator());
                releaseScaleY.setDuration((long) releaseDuration);
                this.pressAnimator = new AnimatorSet();
                // The two axis animators are added with no ordering between them, so both start
                // when the set starts.
                this.pressAnimator.playTogether(new Animator[]{pressScaleX});
                this.pressAnimator.playTogether(new Animator[]{pressScaleY});
                this.pressAnimator.addListener(new DownAnimatorListener(this));
                this.releaseAnimator = new AnimatorSet();
                this.releaseAnimator.playTogether(new Animator[]{releaseScaleX});
                this.releaseAnimator.playTogether(new Animator[]{releaseScaleY});
                this.releaseAnimator.addListener(new UpAnimatorListener(this));
            }
        }
    }

    /**
     * Applies one factor to both axes. It is used to return to 1.0 regardless of the per-axis
     * pressed factors.
     */
    private void applyScale(float scale) {
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                target.setScaleX(scale);
                target.setScaleY(scale);
            }
        }
    }

    /**
     * Animated path. On a down, any running release is ended first; this jumps the view to normal
     * scale and clears pressed through UpAnimatorListener. Then the press starts, and pressed
     * becomes true only when that animation starts. Up, leaving the slop area, and cancel all
     * reverse the press.
     */
    private void handleHighlightTouch(MotionEvent event) {
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                View bgView = null;
                // If a secondary view is expected but has been collected, the whole event is
                // ignored.
                if (this.hasSecondaryView) {
                    if (this.secondaryView == null) {
                        return;
                    }
                    bgView = this.secondaryView.get();
                    if (bgView == null) {
                        return;
                    }
                }
                // Recomputing on each down picks up any size change since the last press and
                // replaces both animators. The other actions reuse the animators built here, so
                // they depend on an earlier down.
                if (isAutoScaleEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    computePressedScale();
                    buildAnimators();
                }
                int x;
                int y;
                int slop;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (target.isEnabled() && target.isClickable()) {
                            if (this.hasSecondaryView) {
                                // Color 0 is fully transparent, so this clears the secondary
                                // view's background for the press.
                                bgView.setBackgroundColor(0);
                            }
                            this.releaseAnimator.end();
                            this.pressAnimator.start();
                            return;
                        }
                        return;
                    case MotionEvent.ACTION_UP:
                        if (target.isEnabled() && target.isClickable()) {
                            if (this.pressed) {
                                this.pressAnimator.end();
                                this.releaseAnimator.start();
                                return;
                            }
                            return;
                        }
                        return;
                    case MotionEvent.ACTION_MOVE:
                        if (target.isEnabled() && target.isClickable()) {
                            x = (int) event.getX();
                            y = (int) event.getY();
                            slop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
                            // The press holds while the finger stays inside the view grown by the
                            // touch slop on every side. Example: with width 100 and slop 8, x from
                            // -8 up to 107 keeps the press, and x = 110 releases it.
                            if (x >= 0 - slop && x < target.getWidth() + slop && y >= 0 - slop) {
                                if (y < target.getHeight() + slop) {
                                    return;
                                }
                            }
                            // Starting and then ending the release jumps it to its final values at
                            // once. Its start and end callbacks still fire, so pressed is cleared
                            // without a visible animation.
                            this.pressAnimator.end();
                            this.releaseAnimator.start();
                            this.releaseAnimator.end();
                            return;
                        }
                        return;
                    case MotionEvent.ACTION_CANCEL:
                        if (target.isEnabled() && target.isClickable()) {
                            this.pressAnimator.end();
                            this.releaseAnimator.start();
                            this.releaseAnimator.end();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Instant press. finishUpAnimation first clears any up state and pressed flag left from the
     * last release, then beginPress marks the new press before the scale is applied.
     */
    private void applyPressedScale() {
        finishUpAnimation();
        beginPress();
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                target.setScaleX(this.pressedScaleX);
                target.setScaleY(this.pressedScaleY);
            }
        }
    }

    /**
     * Instant release: marks the up phase as running and jumps straight back to scale 1 without
     * animation.
     */
    private void restoreNormalScale() {
        finishDownAnimation();
        startUpAnimation();
        applyScale(1.0f);
    }

    /**
     * Instant path that mirrors handleHighlightTouch without animators. A down scales at once, an
     * up restores the scale if pressed, and leaving the slop area or a cancel resets through
     * cancelPress.
     */
    private void handleScaleTouch(MotionEvent event) {
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                int x;
                int y;
                int slop;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (target.isEnabled() && target.isClickable()) {
                            // Only a down on an enabled, clickable view recomputes the factors
                            // here, whereas the highlight path recomputes on every down.
                            if (isAutoScaleEnabled()) {
                                computePressedScale();
                            }
                            applyPressedScale();
                            return;
                        }
                        return;
                    case MotionEvent.ACTION_UP:
                        if (target.isEnabled() && target.isClickable()) {
                            if (this.pressed) {
                                restoreNormalScale();
                                return;
                            }
                            return;
                        }
                        return;
                    case MotionEvent.ACTION_MOVE:
                        if (target.isEnabled() && target.isClickable()) {
                            x = (int) event.getX();
                            y = (int) event.getY();
                            slop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
                            if (x >= 0 - slop && x < target.getWidth() + slop && y >= 0 - slop) {
                                if (y < target.getHeight() + slop) {
                                    return;
                                }
                            }
                            cancelPress();
                            return;
                        }
                        return;
                    case MotionEvent.ACTION_CANCEL:
                        if (target.isEnabled() && target.isClickable()) {
                            cancelPress();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Recomputes the factors and rebuilds the animators on every key down, before the key code is
     * checked, then acts only on the two listed codes. Returns false only when the view is gone;
     * otherwise any key is reported as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.targetView == null) {
            return false;
        }
        View target = this.targetView.get();
        if (target == null) {
            return false;
        }
        if (isAutoScaleEnabled()) {
            computePressedScale();
            buildAnimators();
        }
        switch (keyCode) {
            case 23:
            case 66:
                if (isHighlightMode()) {
                    if (target.isEnabled() && target.isClickable()) {
                        this.releaseAnimator.end();
                        this.pressAnimator.start();
                        break;
                    }
                } else if (target.isEnabled() && target.isClickable()) {
                    applyPressedScale();
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * Nothing is recomputed here: the release uses the factors and animators from the key down,
     * and it does nothing unless that press is still marked.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.targetView == null) {
            return false;
        }
        View target = this.targetView.get();
        if (target == null) {
            return false;
        }
        switch (keyCode) {
            case 23:
            case 66:
                if (isHighlightMode()) {
                    if (target.isEnabled() && target.isClickable() && this.pressed) {
                        this.pressAnimator.end();
                        this.releaseAnimator.start();
                        break;
                    }
                } else if (target.isEnabled() && target.isClickable() && this.pressed) {
                    restoreNormalScale();
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * Returns true for each touch event, whatever the mode or the view's state.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (isHighlightMode()) {
            handleHighlightTouch(event);
        } else {
            handleScaleTouch(event);
        }
        return true;
    }

    /**
     * Resets the view only if a press is active, then clears both animating flags in every case so
     * that no phase stays marked as running.
     */
    private void cancelPress() {
        if (this.pressed) {
            resetPressState();
        }
        cancelDownAnimation();
        cancelUpAnimation();
    }

    /**
     * Invalidating asks the view to redraw after its scale has been reset to 1.
     */
    private void resetPressState() {
        this.pressed = false;
        applyScale(1.0f);
        if (this.targetView != null) {
            View target = this.targetView.get();
            if (target != null) {
                target.invalidate();
            }
        }
    }

    private boolean isHighlightMode() {
        return this.highlightMode;
    }

    private boolean isAutoScaleEnabled() {
        return this.autoScaleEnabled;
    }
}
