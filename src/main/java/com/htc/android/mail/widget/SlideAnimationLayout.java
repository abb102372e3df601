/*
 * Puts an inner vertical SlideContainer under this layout and moves every other added child into
 * it. Shows and hides that content by changing this layout's own height between collapseHeight and
 * the container's reported height, optionally fading the container's alpha. Container size changes
 * and showChild post delayed messages to AnimationHandler: 0 animates open from collapseHeight, 1
 * sets the height directly. Each handled message first cancels any running animation. hideChild
 * drops pending messages and then either animates or sets the height down to collapseHeight.
 * childVisible is the logical state, which can differ from what is on screen while an animation
 * runs. While this layout's height is WRAP_CONTENT, size changes leave the height alone.
 */
package com.htc.android.mail.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This is to enable 2 feature:
 * 		(1) Animation when show/hide children,gradient height
 * 		(2) Fade in/out effect when show/hide children
 */
public class SlideAnimationLayout extends LinearLayout {

    /**
     * The layout holds the handler strongly, while the handler holds the layout only weakly, so
     * delayed messages do not keep the layout reachable.
     */
    private AnimationHandler handler;
    private WeakReference<AnimationHandler> handlerRef;
    /**
     * Always this layout, set in init; prepareSetAnimationHeight applies heights through it.
     */
    private SlideAnimationLayout selfRef;
    /** Restrict children view's adding/removing */
    SlideContainer childLayout = null;
    /**
     * Flag to keep children visibility.<br>
     * This may be different with {@link #getChildAt(int)}.getVisibility()coz of
     * animation.<br>
     */
    private boolean childVisible = true;
    /**
     * Flag to indicate is animating.<br>
     * Used for checking if children's visibility can be changed.
     */
    boolean animating = false;

    private Context context = null;
    /**
     * Target height when hiding and start height when opening; 0 until
     * setCollapseSlideAnimationHeight is called.
     */
    private int collapseHeight = 0;
    /**
     * Last height reported by the container; the target when showing, and the start when hiding.
     */
    private int currentHeight = 0;
    /* Animator fields */
    private AnimatorSet animatorSet = null;

    private HierarchyChangeListener hierarchyListener = null;

    ArrayList<SlideAnimationListener> listeners = new ArrayList<SlideAnimationListener>();

    /** Fade effect */
    boolean fadeEnabled = false;
    /**
     * When false, heights are set directly without animation, and setEnableSlideAnimating(false)
     * resets this layout to WRAP_CONTENT.
     */
    private boolean enableSlideAnimating = false;
    /**
     * Within this class it only appears in log messages.
     */
    public int number = 0;
    /**
     * Applied as this layout's background whenever a fade is about to run.
     */
    private int fadeBackgroundColor = 0;
    
    /**
     * msg.arg1 carries a height, but handleMessage reads target.currentHeight instead, so the
     * height used is the latest one at delivery time.
     */
    private static class AnimationHandler extends Handler {
        private final WeakReference<SlideAnimationLayout> layoutRef;

        public AnimationHandler(SlideAnimationLayout layout) {
            layoutRef = new WeakReference<SlideAnimationLayout>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            if(MailSettings.verboseCharsetLog)
                Logger.log("SlideAnimationLayout", ":handleMessage>" + msg.what);

            // The layout may already have been collected; the message is then dropped.
            SlideAnimationLayout target = layoutRef.get();
            if (target == null) {
                if(MailSettings.verboseCharsetLog)
                    Logger.log("SlideAnimationLayout","target is null");
                return;
            } else {
                if(MailSettings.verboseCharsetLog)
                    Logger.log("SlideAnimationLayout","target.mNumber="+target.number);
            }
            super.handleMessage(msg);
            switch (msg.what) {
                // Set-height request: stops any running animation, then applies the height
                // directly if the child is still meant to be visible.
                case 1:
                    if(MailSettings.verboseCharsetLog)
                        Logger.log("SlideAnimationLayout","handleMessage,RequestHandler,setAnimationHeight");

                    if (target.animatorSet != null) {
                        if(MailSettings.verboseCharsetLog)
                            Logger.log("SlideAnimationLayout","handleMessage,RequestHandler,stop old animation");
                        target.animatorSet.cancel();
                    }
                    target.prepareSetAnimationHeight(target.currentHeight);
                    break;
                // Show request: stops any running animation, then animates from collapseHeight up
                // to the current height.
                case 0:
                    if(MailSettings.verboseCharsetLog)
                        Logger.log("SlideAnimationLayout","handleMessage,RequestHandler,expandItemAnimation");

                    if (target.animatorSet != null) {
                        if(MailSettings.verboseCharsetLog)
                            Logger.log("SlideAnimationLayout","handleMessage,RequestHandler,stop old animation");
                        target.animatorSet.cancel();
                    }
                    target.prepareStartHeightSlideAnimation(target.currentHeight);
                    break;
            }
        }

        /**
         * Both senders use obtainMessage, so the message's target is this handler, and the delay
         * is in milliseconds.
         */
        public void sendShowMessage(int h, int delay) {
            Message msg = obtainMessage(0);
            msg.arg1 = h;
            sendMessageDelayed(msg, delay);
        }

        public void sendSetHeightMessage(int h, int delay) {
            Message msg = obtainMessage(1);
            msg.arg1 = h;
            sendMessageDelayed(msg, delay);
        }
    }

    /**
     * ObjectAnimator's "height" property resolves to setHeight here. Each call writes the height
     * into the layout params and reassigns them so a new layout is requested.
     */
    private static class ViewRef {
        private View view;

        public ViewRef(View view) {

            this.view = view;
        }

        public void setHeight(int h) {
            view.getLayoutParams().height = h;
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    public static interface SlideAnimationListener {
        public void onShowAnimationStart();

        public void onShowAnimationEnd();

        public void onHideAnimationStart();

        public void onHideAnimationEnd();
    }

    /**
     * Turns container size changes into height updates for this layout. Example: the container
     * grows from 0 to 300 while visible with sliding on. A pending show message is replaced by a
     * new one after the slide delay; otherwise a set-height message is posted. With sliding off,
     * both kinds are cleared and a set-height is posted.
     */
    private class ChildSizeListener implements SlideContainer.SizeChangeListener {
        private int lastHeight = 0;

        @Override
        public void onSizeChanged2(final int w, final int h) {
            // Stops reacting once the handler is gone.
            if((handlerRef == null) || (handlerRef.get() == null)){
            	return;
            }
            if(MailSettings.verboseCharsetLog) 
                Logger.log("SlideAnimationLayout",number+":childLayout onSizeChanged");

            int newWidth = w;
            int newHeight = h;
            if (MailSettings.verboseCharsetLog) {
                Logger.log("SlideAnimationLayout", number + ":newWidth=" + newWidth + "newHeight=" + newHeight);
            }
            // Repeated reports of the same height, such as width-only changes, are ignored.
            if (lastHeight == newHeight) {
                if (MailSettings.verboseCharsetLog) {
                    Logger.log("SlideAnimationLayout", number + ":mOldHeight == newHeight,Stop remove & sendMessage");
                }
                return;
            } else {
                lastHeight = newHeight;
            }
            currentHeight = newHeight;

            if (isWrapContentHeight()) {
                if(MailSettings.verboseCharsetLog) 
                    Logger.log("SlideAnimationLayout","don't need to update layoutHeight");
            } else {
                if (childVisible) {
                    // If a set-height message is already pending, nothing new is posted; that
                    // message reads currentHeight on delivery, which was just updated.
                    if (enableSlideAnimating && !handlerRef.get().hasMessages(1)) {
                        if (handlerRef.get().hasMessages(0)) {
                            int delay = context.getResources().getInteger(R.integer.slide_animation_layout_slide_anim_delay);
                            handlerRef.get().removeMessages(0);
                            handlerRef.get().sendShowMessage(newHeight, delay);
                        } else {
                            int delay = context.getResources().getInteger(R.integer.slide_animation_layout_set_height_anim_delay);
                            handlerRef.get().sendSetHeightMessage(newHeight, delay);
                        }
                        return;
                    } else {
                        int delay = context.getResources().getInteger(R.integer.slide_animation_layout_set_height_anim_delay);
                        handlerRef.get().removeMessages(1);
                        handlerRef.get().removeMessages(0);
                        handlerRef.get().sendSetHeightMessage(newHeight, delay);
                    }
                } else {
                    if(MailSettings.verboseCharsetLog) 
                        Logger.log("SlideAnimationLayout",number+"don't change height because of hiding child");
                }
            }
        }
    }

    /**
     * Redirects every child added directly to this layout, other than the container itself, into
     * the container. Adding the container in initChildLayout hits the middle branch because
     * childLayout is assigned before addView.
     */
    private class HierarchyChangeListener implements OnHierarchyChangeListener {
        public void onChildViewAdded(View parent, View child) {
            if (childLayout == null) {
                if(MailSettings.verboseCharsetLog) 
                    Logger.log("SlideAnimationLayout","onChildViewAdded> childLayout is null.");
            } else if (childLayout == child) {
                if(MailSettings.verboseCharsetLog) 
                    Logger.log("SlideAnimationLayout","onChildViewAdded> new added child is exist.");
            } else {
                ((ViewGroup) parent).removeView(child);
                childLayout.addView(child);
            }
        }

        public void onChildViewRemoved(View parent, View child) {

        }
    }

    /**
     * Acts only when the child is logically hidden. With fade on, it sets the background colour
     * and alpha 0 first. It then posts a show or set-height message; the set-height path restores
     * alpha 1 in prepareSetAnimationHeight.
     */
    public void showChild() {
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout",number+":showChild");
        }
        if (!childVisible) {
            animating = false;
            childVisible = true;

            if (fadeEnabled) {
                setBackgroundColor(fadeBackgroundColor);
                childLayout.setAlpha(0);
            }

            // Any queued show is replaced so only the newest request runs.
            AnimationHandler ah = handlerRef.get();
            if (ah != null) {
                ah.removeMessages(0);
                if(enableSlideAnimating){
                    int delay = context.getResources().getInteger(R.integer.slide_animation_layout_slide_anim_delay);
                    ah.sendShowMessage(currentHeight, delay);
                }else{
                    int delay = context.getResources().getInteger(R.integer.slide_animation_layout_set_height_anim_delay);
                    ah.sendSetHeightMessage(currentHeight, delay);
                }
            }
        }
    }
    
    /**
     * Needs this layout to already have layout params, since it writes into them when disabling.
     */
    public void setEnableSlideAnimating(boolean enable){
        enableSlideAnimating = enable;
        if(!enableSlideAnimating){
        	getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(getLayoutParams());

        }
    }
    
    /**
     * Acts only when the child is logically visible. Both message kinds are cleared first so a
     * queued show cannot reopen it. Uses the handler field directly, not the weak reference.
     */
    public void hideChild() {
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout",number+":hideChild");
        }
        if (childVisible) {
            animating = false;
            childVisible = false;
            handler.removeMessages(0);
            handler.removeMessages(1);

            if(enableSlideAnimating){
                if(MailSettings.verboseCharsetLog) 
                    Logger.log("SlideAnimationLayout","mEnableSlideAnimating == true");

                if (fadeEnabled) {
                    setBackgroundColor(fadeBackgroundColor);
                }

                // Animates from the last reported height down to collapseHeight; with fade on,
                // alpha goes from 0.9 to 0.
                startHeightChangeAnimation(this, currentHeight, collapseHeight, false);
            }else{
                if(MailSettings.verboseCharsetLog) 
                    Logger.log("SlideAnimationLayout","mEnableSlideAnimating == false");
                setAnimationHeight(this, collapseHeight);
            }
           
        }
    }

    /**
     * True once an animation has been started and until something clears the flag, or while
     * animatorSet is still running.
     */
    public boolean isAnimating() {
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout",number+":isAnimating");
        }
        boolean result = false;
        if (animating) {
            result = true;
        } else {
            result = (animatorSet != null) ? animatorSet.isRunning() : false;
        }
        return result;
    }

    public SlideAnimationLayout(Context c) {
        super(c);
        init(c);
    }

    public SlideAnimationLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    /**
     * After normal measuring, the container is measured again at exact width with unspecified
     * height. Its measured height is therefore its full content height even when this layout is
     * clamped smaller, and that is the height the container reports on size change.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 0) {
            View c = getChildAt(0);
            int height = getMeasuredHeight();

            int width = getMeasuredWidth();

            c.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }

    }

    /**
     * Animates the given view's height from oldH to h with an AccelerateInterpolator in both
     * directions. animating is set true before start, and HeightChangeAnimatorListener receives
     * the showChild flag. Each call replaces animatorSet.
     */
    private void startHeightChangeAnimation(final View view, final int oldH, final int h,
                                            final boolean showChild) {
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout",number+":startHeightChangeAnimation,showChild="+showChild);
        }
        
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout","mNumber+:oldH="+oldH+",h="+h);
        }
        ViewRef viewRef = new ViewRef(view);

        animatorSet = new AnimatorSet();
        final ObjectAnimator animator = ObjectAnimator.ofInt(viewRef, "height", new int[] { oldH, h });

        int visibleTime = context.getResources()
                .getInteger(R.integer.slide_animation_layout_slide_anim_time);

        animator.setDuration(visibleTime);
        ValueAnimator pxValAnim = null;
        if (showChild) {
            animator.setInterpolator(new AccelerateInterpolator());
            if (fadeEnabled) {
                pxValAnim = ObjectAnimator.ofFloat(childLayout, "alpha", 0.0f, 1.0f);
                pxValAnim.setInterpolator(new DecelerateInterpolator());
                pxValAnim.setDuration(visibleTime);
            }
        } else {
            animator.setInterpolator(new AccelerateInterpolator());
            if (fadeEnabled) {
                pxValAnim = ObjectAnimator.ofFloat(childLayout, "alpha", 0.9f, 0f);
                pxValAnim.setInterpolator(new DecelerateInterpolator());
                // The hide fade ends early: if the resource gives 300 ms, the fade lasts 270 ms,
                // so the content is transparent before the height finishes.
                pxValAnim.setDuration((int) (visibleTime * 0.9f));
            }

        }
        animatorSet.addListener(new HeightChangeAnimatorListener(this, showChild));

        animating = true;
        if (fadeEnabled && pxValAnim != null) {
            animatorSet.playTogether(animator, pxValAnim);
        } else {
            animatorSet.playTogether(animator);
        }
        animatorSet.start();
    }

    /**
     * Creates WRAP_CONTENT params when none are set yet; otherwise only the height is changed.
     */
    final void setWrapContentHeight() {
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout","setWrapContentHeight2");
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            if(MailSettings.verboseCharsetLog) 
                Logger.log("SlideAnimationLayout","lp == null");
            lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            lp.height = LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(lp);
    }

    /**
     * Returns false when there are no layout params yet.
     */
    private boolean isWrapContentHeight() {
        if (MailSettings.verboseCharsetLog) {
        	Logger.log("SlideAnimationLayout","isWrapContentHeight");
        }
        boolean result = true;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null || lp.height != LayoutParams.WRAP_CONTENT) {
            result = false;
        }
        return result;
    }

    /**
     * The view must already have layout params.
     */
    private void setAnimationHeight(View view, int h) {
        if(MailSettings.verboseCharsetLog) 
            Logger.log("SlideAnimationLayout",number+"setAnimationHeight="+h);
        view.getLayoutParams().height = h;
        view.setLayoutParams(view.getLayoutParams());
    }

    /**
     * The handler exists before the container is added, and the hierarchy listener is installed
     * before the container. This means later direct children are redirected, and size reports can
     * reach a live handler.
     */
    private void init(Context context) {
        if(MailSettings.verboseCharsetLog) 
            Logger.log("SlideAnimationLayout",number+":init");

        this.context = context;
        selfRef = this;
        handler = new AnimationHandler(this);
        handlerRef = new WeakReference<AnimationHandler>(handler);

        hierarchyListener = new HierarchyChangeListener();
        this.setOnHierarchyChangeListener(hierarchyListener);
        initChildLayout();
    }

    /**
     * addView comes first because it gives the container default layout params, which the
     * following lines then edit.
     */
    private void initChildLayout() {
        childLayout = new SlideContainer(context);
        addView(childLayout);
        childLayout.setOrientation(LinearLayout.VERTICAL);
        childLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        childLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        childLayout.setLayoutParams(childLayout.getLayoutParams());

        childLayout.addSizeChangeListener(new ChildSizeListener());
    }

    /**
     * Always opens from collapseHeight. Does nothing when hidden, or when h is 0 or less, which
     * means the container has not reported a height yet.
     */
    private void prepareStartHeightSlideAnimation(int h) {
        if (MailSettings.verboseCharsetLog) {
            Logger.log("SlideAnimationLayout",number+":prepareStartHeightSlideAnimation");
        }
        int oldHeight = collapseHeight;
        if (childVisible) {
            if(MailSettings.verboseCharsetLog) 
                Logger.log("SlideAnimationLayout",number+":mShowChild == true");

            if (h <= 0) {
                if(MailSettings.verboseCharsetLog) 
                    Logger.log("SlideAnimationLayout","expandSlideAnimationHeight <= 0");

                return;
            } else {
                startHeightChangeAnimation(this, oldHeight, h, true);
            }
        }
    }

    /**
     * Ignored while hidden. With fade on, alpha is restored to 1, because showChild set it to 0
     * and no animation will raise it on this path.
     */
    private void prepareSetAnimationHeight(int h) {
        if (MailSettings.verboseCharsetLog) {
            Logger.log("SlideAnimationLayout",number+":prepareSetAnimationHeight");
        }
        if (!childVisible) {
            return;
        }
        if (fadeEnabled) {
            childLayout.setAlpha(1);
        }
        setAnimationHeight(selfRef, h);
    }

    public void addAnimationListener(SlideAnimationListener listener) {
        listeners.add(listener);
    }

    /**
     * Used from the next show or hide onward; it does not change the current height.
     */
    public void setCollapseSlideAnimationHeight(int h) {
        collapseHeight = h;
    }

    /**
     * Applies the height directly, with no animation and no change to childVisible.
     */
    public void setHeight(int h) {
        setAnimationHeight(this, h);
    }

    public void setFadeAnimationBackGroundColor(int color){
        fadeBackgroundColor = color;
    } 
    /**
     * Reports each size change to its listeners in registration order, after super.onSizeChanged.
     */
    public static class SlideContainer extends LinearLayout {
        ArrayList<SizeChangeListener> sizeChangeListeners = new ArrayList<SizeChangeListener>();

        public SlideContainer(Context context) {
            super(context);
        }

        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            for (int i = 0; i < sizeChangeListeners.size(); i++) {
                sizeChangeListeners.get(i).onSizeChanged2(w, h);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        public void addSizeChangeListener(SizeChangeListener listener) {
            sizeChangeListeners.add(listener);
        }

        public static interface SizeChangeListener {
            void onSizeChanged2(final int w, final int h);
        }

    }

    /**
     * Index refers to the container's children, not this layout's; returns null before the
     * container exists.
     */
    public View getIndirectChildView(int index) {
        if (childLayout == null) {
            return null;
        }
        return childLayout.getChildAt(index);
    }

    public void addIndirectChildView(View child) {
        if (childLayout != null) {
            childLayout.addView(child);
        }
    }

    public int getIndirectChildViewCount() {
        if (childLayout == null) {
            return 0;
        }
        return childLayout.getChildCount();
    }

    /**
     * Same index and count rules as ViewGroup.removeViews on the container.
     */
    public void removeIndirectChildViews(int start, int count) {
        if (childLayout != null) {
            childLayout.removeViews(start, count);
        }
    }

    public void removeIndirectChildView(View child) {
        if (childLayout != null) {
            childLayout.removeView(child);
        }
    }

}
