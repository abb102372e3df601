/*
 * Records the WebView scale around a pinch in shared WebViewScaleController fields and asks the
 * page to reflow text when the pinch ends. onScaleBegin notifies the listener, saves beginScale
 * and cancels any pending double-tap zoom. onScaleEnd saves lastScaleEnd and leaves
 * pinchScaleActive set if onScaleChanged has yet to report that scale. It then reflows or
 * remeasures.
 */
package com.htc.android.mail.read;

import android.view.ScaleGestureDetector;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final WebViewScaleController owner;

    ScaleListener(WebViewScaleController instance) {
        owner = instance;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (MailSettings.verboseCharsetLog)
            Logger.debug("WebViewScaleController", "    onScale " + owner.webView.getScale());
        return super.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        float currentScale = owner.webView.getScale();
        if (MailSettings.debugLog)
            Logger.debug("WebViewScaleController", "onScaleBegin " + currentScale);

        if (owner.scaleChangeListener != null) {
            owner.scaleChangeListener.onBeforeScaleChange();
        }

        owner.beginScale = currentScale;
        owner.pinchScaleActive = true;
        owner.doubleTapZoomPending = false; // disable double tap zoom.

        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        float currentScale = owner.webView.getScale();

        if (MailSettings.debugLog)
            Logger.debug("WebViewScaleController", "onScaleEnd " + currentScale);
        owner.lastScaleEnd = currentScale;

        // disable double tap zoom...
        owner.doubleTapZoomPending = false;

        // If the final scale is not yet reported, for example an end scale of 1.5 while lastScale
        // is 1.4, the flag stays set until onScaleChanged reports 1.5.
        if (owner.lastScale == owner.lastScaleEnd) {
            // final scale already reported by onScaleChanged
            owner.pinchScaleActive = false;
        } else {
            owner.pinchScaleActive = true;
        }

        if (owner.lastScaleEnd != owner.beginScale) {
            // The reflow goes from beginScale to the end scale and keeps the reading position.
            owner.reflowKeepPosition(owner.lastScaleEnd, owner.beginScale);
        } else {
            // scale unchanged: measure positions again.
            owner.webView.loadUrl("javascript:measurePositions();");
        }
    }
}
