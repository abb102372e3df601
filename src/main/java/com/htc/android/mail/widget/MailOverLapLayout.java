/*
 * A FrameLayout that records window insets and lays out its children around a visible footer.
 * fitSystemWindows stores the insets and derives the status bar height (top inset minus the
 * translucent height), the navigation bar height and the navigation bar width. It then calls
 * refreshLayout, which ensures the layout has MarginLayoutParams and resizes the children. With no
 * visible HtcFooter child, each child that has params fills the layout with zero top, right and
 * bottom margins. With a footer, it is docked right in landscape or at the bottom in portrait, and
 * every other child gets a right or bottom margin equal to the footer's measured size.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcFooter;

public final class MailOverLapLayout extends FrameLayout {

    private static String logTag = MailOverLapLayout.class.getSimpleName();
    private static boolean debugEnabled = MailSettings.debugLog;

    /**
     * Last accepted bar sizes; a negative derived value leaves the stored one unchanged.
     */
    private int statusBarHeight = 0;
    private int navigationBarHeight = 0;
    private int navigationBarWidth = 0;

    private boolean insetActionMode = false;
    private boolean insetActionBar = true;
    private boolean insetStatusBar = true;
    private boolean insetNavigationBar = false;

    /**
     * Last insets passed to fitSystemWindows and returned by getRect; null until the first call.
     */
    private Rect insets = null;
	private Context context=null;
    public MailOverLapLayout(Context context) {
    	super(context);
    	this.context = context;
    }
    public MailOverLapLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
    }
    public MailOverLapLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        super.fitSystemWindows(insets);
        this.insets = insets;
        int newStatusBarHeight = insets.top;
        // For example, a top inset of 75 with a translucent height of 25 gives 50; if the
        // translucent height exceeds the top inset, the result is negative and is skipped below.
        newStatusBarHeight -= ListItemUtil.getTranslucentHeight(context);
        int newNavigationBarHeight = insets.bottom;
        int newNavigationBarWidgth = insets.right;
        if(debugEnabled) {
            Logger.debug(logTag, "fitSystemWindows> insets = " + insets + ", newStatusBarHeight = " + newStatusBarHeight +
                    ", newNavigationBarHeight = " + newNavigationBarHeight + ", newNavigationBarWidgth = " + newNavigationBarWidgth);
        }

        // Negative values are ignored, so an inconsistent derivation never overwrites a stored
        // size.
        if(newStatusBarHeight >= 0) {
            if(newStatusBarHeight != statusBarHeight) {
                statusBarHeight = newStatusBarHeight;
            }
        }
        if(newNavigationBarHeight >= 0) {
            if(newNavigationBarHeight != navigationBarHeight) {
                navigationBarHeight = newNavigationBarHeight;
            }
        }
        if(newNavigationBarWidgth >= 0) {
            if(newNavigationBarWidgth != navigationBarWidth) {
                navigationBarWidth = newNavigationBarWidgth;
            }
        }
        // Child params are re-applied each time new insets arrive.
        refreshLayout();
        // Returning false leaves the insets unconsumed, so they still reach other views.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public final void setInsetActionMode(boolean insetActionMode) {
        this.insetActionMode = insetActionMode;
    }

    public final void setInsetActionBar(boolean insetActionBar) {
        this.insetActionBar = insetActionBar;
    }

    public final void setInsetStatusBar(boolean insetStatusBar) {
        this.insetStatusBar = insetStatusBar;
    }

    public final void setInsetNavigationBar(boolean insetNavigationBar) {
        this.insetNavigationBar = insetNavigationBar;
    }

    /**
     * Applies new insets and set the layout parameters to the content view.
     */
    public void refreshLayout() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // When no params exist yet, a MATCH_PARENT pair is created so that setLayoutParams always
        // receives a value.
        if(lp == null) {
            lp = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        setLayoutParams(lp);
        adjustChildLayoutParameters();
        // Requests a new pass so the child margins changed above take effect.
        requestLayout();
    }

    /**
     * Sets the layout parameters of the content view according to the content
     * view's structure and the new insets.
     */
    private void adjustChildLayoutParameters() {
    	
        int childCount = getChildCount();
        HtcFooter footerBar = null;
        // Only the first visible HtcFooter child is treated as the footer.
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v != null && View.GONE != v.getVisibility() && v instanceof HtcFooter) {
                footerBar = (HtcFooter) v;
                break;
            }
            if(debugEnabled) {
                Logger.debug(logTag, "adjustChildLayoutParameters> view is not HtcFooter or gone");
            }
        }
        if (footerBar == null) {
            for (int i = 0; i < childCount; i++) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getChildAt(i).getLayoutParams();
                if (lp != null) {
                    lp.width = LayoutParams.MATCH_PARENT;
                    lp.height = LayoutParams.MATCH_PARENT;
                    lp.topMargin = 0;
                    lp.rightMargin = 0;
                    lp.bottomMargin = 0;
                }
            }
        } else {
            // Measured unconstrained so its natural size is known before margins are set; a footer
            // 120 px tall in portrait gives every other child a bottomMargin of 120.
            footerBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                if (lp != null) {
                    // In landscape the footer sits at the right and the content keeps the left
                    // side; in portrait the footer sits at the bottom and the content at the top.
                    if (MailUtils.isLandscape(this.getResources())) {
                        if (footerBar == v) {
                            lp.gravity = Gravity.RIGHT;
                        } else {
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.MATCH_PARENT;
                            lp.gravity = Gravity.LEFT;
                            lp.rightMargin = footerBar.getMeasuredWidth();
                            lp.bottomMargin = 0;
                        }
                    } else {
                        if (footerBar == v) {
                            lp.gravity = Gravity.BOTTOM;
                        } else {
                            lp.gravity = Gravity.TOP;
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.MATCH_PARENT;
                            lp.bottomMargin = footerBar.getMeasuredHeight();
                            lp.rightMargin = 0;
                        }
                    }
                    v.requestLayout();
                }
            }
        }
    }

	public Rect getRect(){
		// Null if fitSystemWindows has not run yet.
		return insets;
	}
}
