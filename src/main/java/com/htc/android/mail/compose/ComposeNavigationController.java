/*
 * Sets the up-arrow focus targets on the compose screen and draws its focus highlight.
 * updateNextFocusIds reads views through the ViewAccessor given at construction. For the editor
 * helper and for the body view it picks the first shown view from an ordered candidate list, and
 * that view's id becomes the up-focus target. drawFocusIndicator needs no instance: it paints a
 * tinted drawable over the canvas clip area and keeps that drawable in a static field shared by
 * all callers.
 */
package com.htc.android.mail.compose;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ListItemUtil;

import java.util.ArrayList;

public class ComposeNavigationController {

    /**
     * Built on the first successful draw and reused by every later caller; it stays null if the
     * resource lookup fails, so the next call tries again.
     */
    private static Drawable mFocusIndicator;
    private ComposeActivity.ViewAccessor mGetter;
    private static boolean sEnableLog = DebugFlags.debugLog;

    public ComposeNavigationController(ComposeActivity.ViewAccessor getter){
        mGetter = getter;
    }

    // Update next focus ids.
    public void updateNextFocusIds() {
        if (mGetter == null) {
            if (sEnableLog) {
                Logger.debug("ComposeNavigationController", "mGetter == null");
            }
            return;
        }

        // Each target is handled on its own, so a missing helper does not stop the body view from
        // being updated.
        setFocusUpForHelper();
        setFocusUpForWebView();
    }

    private void setFocusUpForHelper() {
        ComposeEditorListener helper = mGetter.getComposeEditor();
        if (helper == null) {
           if (sEnableLog) {
               Logger.debug("ComposeNavigationController", "helper == null");
           }
            return;
        }

        // List order sets priority: the attach switch wins when shown, then the subject, with the
        // To field last.
        ArrayList<View> viewList = new ArrayList<View>();
        viewList.add(mGetter.getAttachSwitchView());
        viewList.add(mGetter.getSubjectView());
        viewList.add(mGetter.getToView());

        setNextFocusUp(helper, getFirstShownViewId(viewList));
    }

    private void setFocusUpForWebView() {
        View editor = mGetter.getBodyView();
        if (editor == null) {
            if (sEnableLog) {
                Logger.debug("ComposeNavigationController", "webview == null");
            }
            return;
        }

        // Quoted header views come first, so the body moves up to the quoted date when it is
        // visible and falls back to To when no quoted header is shown.
        ArrayList<View> viewList = new ArrayList<View>();
        viewList.add(mGetter.getQuotedDateView());
        viewList.add(mGetter.getQuotedSubjectView());
        viewList.add(mGetter.getQuotedFromView());
        viewList.add(mGetter.getToView());

        setNextFocusUp(editor, getFirstShownViewId(viewList));
    }

    /**
     * Null entries and hidden views are skipped, and isShown also needs every ancestor to be
     * visible; -1, the platform's View.NO_ID, is returned when nothing is shown.
     */
    private static int getFirstShownViewId(ArrayList<View> viewList) {
        int nextId = -1;
        for (View view : viewList) {
            if (view != null && view.isShown()) {
                nextId = view.getId();
                break;
            }
            else if (view == null) {
                if (sEnableLog) {
                    Logger.debug("ComposeNavigationController", "getNextId: " + view);
                }
            }
            else {
                if (sEnableLog) {
                    Logger.debug("ComposeNavigationController", "getNextId: " + view + " " + view.isShown());
                }
            }
        }
        return nextId;
    }

    /**
     * The source must be a ComposeEditorListener, which receives the id through setHeight, or a
     * View, which receives it as its up-focus id.
     */
    private static void setNextFocusUp(Object source, int nextId) {
        if (source != null) {
            if (source instanceof ComposeEditorListener) {
                ((ComposeEditorListener)source).setHeight(nextId);
            } else {
                ((View)source).setNextFocusUpId(nextId);
            }
        } else {
            if (sEnableLog) {
                Logger.debug("ComposeNavigationController", "setNextFocusUp: source == null");
            }
        }
    }

    public static void drawFocusIndicator(Context ctx, Canvas canvas) {
        try {
            if (mFocusIndicator == null) {
                mFocusIndicator = ctx.getResources().getDrawable(R.drawable.common_focused);
                // mutate gives this drawable its own state, so the color filter does not tint
                // other drawables loaded from the same resource.
                mFocusIndicator.mutate();
                mFocusIndicator.setColorFilter(new PorterDuffColorFilter(ListItemUtil.getHighlightBackgroundColor(ctx), PorterDuff.Mode.SRC_ATOP));
            }
            // Bounds are set on every call because one cached drawable serves canvases of
            // different sizes.
            mFocusIndicator.setBounds(canvas.getClipBounds());
            mFocusIndicator.draw(canvas);
        }catch(Resources.NotFoundException e){
            if (sEnableLog) {
                Logger.debug("ComposeNavigationController", "drawFocusedIndicator: common_focused ID does not exist");
            }
        }
    }
}
