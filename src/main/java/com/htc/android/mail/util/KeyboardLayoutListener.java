/*
 * Infers keyboard state from layout. On each global layout it compares the root view's height with
 * the visible window frame, then updates the shared KeyboardVisibilityObserver and calls its
 * listener when one is set.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ImeUtil.KeyboardVisibilityObserver builder;
    final Context context;
    final View view;

    KeyboardLayoutListener(ImeUtil.KeyboardVisibilityObserver keyboardVisibilityObserver, View view, Context context) {
        this.builder = keyboardVisibilityObserver;
        this.view = view;
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        this.view.getWindowVisibleDisplayFrame(r);
        // The part of the root view hidden from the visible frame, taken as the keyboard height.
        int heightDiff = this.view.getRootView().getHeight() - (r.bottom - r.top);
        // The keyboard is taken as shown when more than 100dp of the root view is covered
        float threshold = (100.0f * this.context.getResources().getDisplayMetrics().density);
        // At density 3 the threshold is 300 pixels. While above it, onHeightChanged fires on every
        // layout, but onVisibilityChanged fires only on a change between hidden and shown.
        if (((float) heightDiff) > threshold) {
            if (!this.builder.keyboardVisible) {
                this.builder.keyboardVisible = true;
                if (this.builder.listener != null) {
                    this.builder.listener.onVisibilityChanged(true);
                }
            }
            if (this.builder.listener != null) {
                this.builder.listener.onHeightChanged(heightDiff);
            }
        } else if (this.builder.keyboardVisible) {
            this.builder.keyboardVisible = false;
            if (this.builder.listener != null) {
                this.builder.listener.onVisibilityChanged(false);
            }
        }
    }
}
