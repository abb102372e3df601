// Stand-in for the device maker's sliding side menu (com.htc.lib1.popup.widget.SlidingMenu): a FrameLayout with a menu
// frame behind a content frame; the content slides aside (by a swipe from its start edge, or in code) to show the menu.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Told when the menu has opened. */
    public interface e {
        void a();
    }

    /** Told when the menu opens or closes; the hosting activity listens. */
    public interface StateListener {
        void onMenuStateChanged(boolean open);
    }

    /** The menu is on the start side. */
    private static final int LEFT = 0;
    /** Touch modes: a swipe from the start margin, a swipe anywhere, or none. */
    private static final int TOUCHMODE_MARGIN = 0;
    private static final int TOUCHMODE_FULLSCREEN = 1;
    private static final int TOUCHMODE_NONE = 2;

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindWidth;
    private float fadeDegree;
    private boolean open;
    private e openedListener;
    private StateListener stateListener;
    private final int edgeWidth;
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;
    private boolean tracking;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        edgeWidth = (int) (24 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behindWidth = (int) (280 * density);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(INVISIBLE);
        contentFrame = new FrameLayout(context);
        addView(menuFrame, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The frame the content goes in. */
    public FrameLayout getContentFrame() {
        return contentFrame;
    }

    /** Puts the view of the menu behind the content. */
    public void setMenu(View menu) {
        menuFrame.removeAllViews();
        if (menu != null) menuFrame.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        menuFrame.getLayoutParams().width = width;
        menuFrame.requestLayout();
        if (open) contentFrame.setTranslationX(offset(1f));
    }

    /** How much the menu darkens while it is covered: 0 not at all, 1 fully. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setOnOpenedListener(e listener) {
        openedListener = listener;
    }

    /** Whether the menu is showing. */
    public boolean c() {
        return open;
    }

    /** Shows the content, closing the menu. */
    public void c(boolean animate) {
        slideTo(false, animate);
    }

    /** Shows the menu when it is hidden, the content when it shows. */
    public void toggle(boolean animate) {
        slideTo(!open, animate);
    }

    private float offset(float fraction) {
        return (mode == LEFT ? 1 : -1) * behindWidth * fraction;
    }

    private void applyFraction(float fraction) {
        contentFrame.setTranslationX(offset(fraction));
        menuFrame.setVisibility(fraction > 0 ? VISIBLE : INVISIBLE);
        menuFrame.setAlpha(1f - fadeDegree * (1f - fraction));
    }

    private void slideTo(final boolean toOpen, boolean animate) {
        final boolean changed = open != toOpen;
        open = toOpen;
        if (toOpen) menuFrame.setVisibility(VISIBLE);
        if (animate) {
            contentFrame.animate().translationX(offset(toOpen ? 1f : 0f)).setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            finishSlide(toOpen, changed);
                        }
                    }).start();
        } else {
            finishSlide(toOpen, changed);
        }
    }

    private void finishSlide(boolean toOpen, boolean changed) {
        applyFraction(toOpen ? 1f : 0f);
        if (!changed) return;
        if (stateListener != null) stateListener.onMenuStateChanged(toOpen);
        if (toOpen && openedListener != null) openedListener.a();
    }

    private boolean startsDrag(MotionEvent ev) {
        if (open) return ev.getX() >= Math.abs(offset(1f)) || mode != LEFT;
        if (touchModeAbove == TOUCHMODE_NONE) return false;
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) return true;
        return mode == LEFT ? ev.getX() <= edgeWidth : ev.getX() >= getWidth() - edgeWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                tracking = startsDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && Math.abs(ev.getX() - downX) > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the uncovered content closes the open menu.
                if (open && tracking && !dragging) {
                    c(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) return super.onTouchEvent(ev);
        float start = open ? 1f : 0f;
        float fraction = start + (ev.getX() - downX) / (mode == LEFT ? behindWidth : -behindWidth);
        fraction = Math.max(0f, Math.min(1f, fraction));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                applyFraction(fraction);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                slideTo(fraction > 0.5f, true);
                return true;
            default:
                return true;
        }
    }
}
