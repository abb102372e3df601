/*
 * Extends an editable web view. A flag set by destroy() stops window-focus changes from reaching
 * the base class once the view is torn down. A long press stops parent views from intercepting the
 * touch. clampScrollX keeps a horizontal offset inside the scrollable range. The formatting and
 * image methods pass their work on to a selection callback and to inherited helpers.
 */
package com.htc.android.mail;

import android.content.Context;
import android.widget.ScrollView;

import com.htc.android.mail.compose.EditableWebView;
import com.htc.android.mail.compose.SelActionModeCallback;

import java.lang.ref.WeakReference;

public class ComposeWebView extends EditableWebView {
    private static boolean DEBUG = DebugFlags.debugLog;
    /**
     * Set only by destroy() and never reset, so after teardown every later focus change is dropped
     * instead of reaching the destroyed base view.
     */
    private boolean destroyed=false;
    private ScrollView scrollView;
    public ComposeWebView(Context ctx) {
        super(ctx);
    }
    /** Releases all safely stoppable resources. */
    public void release2() {
        clearCache(true);
        setPictureListener(null);
        setOnCreateContextMenuListener(null);
        setOnLongClickListener(null);
        setWebViewClient(null);
        setWebChromeClient(null);
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(!destroyed)
            super.onWindowFocusChanged(hasWindowFocus);
    }
    @Override
    public void destroy() {
        destroyed=true;
        super.destroy();
    }
    @Override
    public boolean performLongClick() {
        // Asks the parent to stop intercepting the rest of this gesture, so an enclosing scroll
        // container does not take it over during the long press.
        if(getParent()!=null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.performLongClick();
    }
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
    /**
     * Clamps x to the range 0 to range minus width, and returns 0 when the content is narrower
     * than the view; for example, with width 300 and range 1000, x 800 gives 700 and x -20 gives
     * 0.
     */
    public int clampScrollX(int x) {
        int width = getWidth();
        int width2 = computeHorizontalScrollRange();
        if (width2 < width)
            x=0;
        else if (x < 0)
            x=0;
        else if (x+ width> width2)
            x=width2-width;
        return x;
    }

    /** Applies one formatting action of the selection menu (size, colour, style) to the text. */
    public void applyFormatting(int actionId) {
        // A new callback is built on each call, and getContext() must be a ComposeActivity or the
        // cast throws ClassCastException.
        new SelActionModeCallback(this, new WeakReference<ComposeActivity>((ComposeActivity) getContext()))
                .performActionItem(actionId);
    }

    /** Gives the image of the node its new displayed size. */
    public void setImageSize(String nodeId, int width, int height) {
        insertImageAt(nodeId, width, height);
    }

    /** Asks for the image's new rectangle; the answer comes in the message. */
    public void notifyImageResized(String nodeId, android.os.Message message) {
        getTextAsync(nodeId, message);
    }

    public void setScrollView(ScrollView view) {
        scrollView=view;
    }
}
