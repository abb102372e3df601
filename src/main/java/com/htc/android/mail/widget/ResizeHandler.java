/*
 * Handler that takes a Rect from each message, stores it in the resize view, then updates and
 * redraws the view; messages are ignored while the view has no web view.
 */
package com.htc.android.mail.widget;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

class ResizeHandler extends Handler {
    final ComposeResizeView view;
    ResizeHandler(ComposeResizeView view) {
        this.view =view;
    }
    @Override
    public void handleMessage(Message msg) {
        if(view.webView != null) {
            view.rect = (Rect) msg.obj;
            view.updateRectAndJump();
            view.invalidate();

        }
    }
}
