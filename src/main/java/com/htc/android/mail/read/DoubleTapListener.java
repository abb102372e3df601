package com.htc.android.mail.read;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

/**
 * Records the starting scale and arms double tap zoom for the scale controller.
 */
class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    final WebViewScaleController owner;

    DoubleTapListener(WebViewScaleController controller) {
        owner = controller;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        float scale = owner.webView.getScale();

        if (MailSettings.debugLog)
            Logger.debug("WebViewScaleController", "onDoubleTap: scale: " + scale + "\nevent: " + event.toString());
        owner.beginScale = scale; // remember the scale before the zoom

        owner.webView.loadUrl("javascript:getDoubleTapAnchorNode()");

        return false;// webview will consume double tap events
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {

        if (MailSettings.debugLog)
            Logger.debug("WebViewScaleController", "onDoubleTapEvent: scale: " + owner.webView.getScale() + "\nevent: " + event.toString());

        // check if double tap zoom can be triggered
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (MailSettings.debugLog)
                Logger.debug("WebViewScaleController", "mCanDoubleTapZoom: " + owner.webView.doubleTapZoomEnabled);
            if (owner.webView.doubleTapZoomEnabled) {
                // onScaleChanged / onNewPicture finish the double tap zoom.
                owner.webView.loadUrl("javascript:setWindowInnerWidth()");
                owner.doubleTapZoomPending = true;
            }
        }

        return false; // webview will consume double tap events
    }
}
