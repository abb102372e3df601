/*
 * Coordinates zoom gestures on the MailThreadWebView with the page's javascript text reflow.
 * dispatchTouchEvent feeds each event to a double-tap detector and a pinch detector. Their
 * listeners write beginScale, lastScaleEnd, pinchScaleActive and doubleTapZoomPending here, and
 * onScaleChanged and onNewPicture read them. A pinch or double-tap zoom ends with a
 * position-keeping reflow, while any other scale change gets a plain reflow. A pending double-tap
 * zoom is finished by TextReflowCallback or onNewPicture, whichever clears the flag first.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.graphics.Picture;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.util.ListItemUtil;

public class WebViewScaleController {

    /**
     * Called just before a pinch starts and on each scale change of a pending double-tap zoom.
     */
    public interface ScaleChangeListener {
        public void onBeforeScaleChange();
    }

    MailThreadWebView webView;
    ScaleChangeListener scaleChangeListener;

    private Context context;

    // Scale related
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    // last scale reported by onScaleChanged
    float lastScale; 
    
    // scale at the end of the last pinch
    float lastScaleEnd;
    
    /**
     * Scale before the pinch or double tap, written by the gesture listeners.
     */
    float beginScale;
    /**
     * Set from pinch begin until onScaleChanged or onScaleEnd sees the final pinch scale.
     */
    boolean pinchScaleActive = false;
    /**
     * Set on the up of a double tap when zoom is enabled; cleared by a pinch, by
     * TextReflowCallback or by onNewPicture.
     */
    boolean doubleTapZoomPending = false;

    // This listener is for detecting double tap which is used to pose double tap zoom event.
    private GestureDetector.SimpleOnGestureListener simpleGestureListener = new DoubleTapListener(this);

    // This listener is for pinch zoom; text reflow itself is done by the web page's javascript.
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleListener(this);

    public WebViewScaleController(Context context, MailThreadWebView webview, ScaleChangeListener listener) {
        this.context = context;
        this.webView = webview;
        this.scaleChangeListener = listener;
        lastScale = webView.getScale();

        gestureDetector = new GestureDetector(this.context, this.simpleGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(this.context, this.scaleGestureListener);

        if (MailSettings.debugLog)
            Logger.debug("WebViewScaleController", "isQuickScaleEnabled: " + scaleGestureDetector.isQuickScaleEnabled());
    }

    public void dispatchTouchEvent(MotionEvent event) {
        // Both detectors see every event, the double-tap detector first.
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
    }

    public void onScaleChanged(float scale, float newscale) {
        int w = webView.getWidth();
        int h = webView.getHeight();
        if (MailSettings.debugLog)
            Logger.debug("WebViewScaleController", "onScaleChanged: " + scale + " -> " + newscale + ", W: " + w + ", H: " + h);

        lastScale = newscale; // update lastScale

        if ((pinchScaleActive || doubleTapZoomPending)) { // pinch and double tap zoom
            if (pinchScaleActive) {
                // reached the scale at which the pinch ended
                if (lastScale == lastScaleEnd) {
                    if (MailSettings.debugLog)
                        Logger.debug("WebViewScaleController", "onScaleChanged to pinch or drag final scale.");
                    pinchScaleActive = false;
                }
            }

            if (doubleTapZoomPending) {
                if (scaleChangeListener != null) {
                    scaleChangeListener.onBeforeScaleChange();
                }

                String checkWindowInnerWidth_Function = "javascript:checkWindowInnerWidth(%s, %s, %s, %s)";

                // Runs on every scale change while the double tap is pending. For example, 2.0,
                // 1.0, 1200 and 720 are passed as new scale, begin scale, height and width. The
                // boolean result goes to a new TextReflowCallback.
                webView.evaluateJavascript(String.format(checkWindowInnerWidth_Function, String.valueOf(newscale), String.valueOf(beginScale), String.valueOf(h), String.valueOf(w)), new TextReflowCallback(this));
            }
        } else {
            // Example: width 720 at scale 1.5 gives javascript:textReflow(720, 1.5);.
            String req = String.format("javascript:textReflow(%s, %s);", w, newscale);
            webView.loadUrl(req);
        }
    }

    /**
     * Called on a new picture of the WebView; starts the text reflow of a pending
     * double tap zoom once the scale has changed from the begin scale.
     */
    public void onNewPicture(WebView view, Picture picture) {
        float scale = view.getScale();
        if (MailSettings.debugLog) {
            Logger.debug("WebViewScaleController", "NewPicture, scale = " + scale +
                    ", beginScale: " + beginScale +
                    ", mOnScaleChangeScale: " + lastScale +
                    ", contentHeight = " + view.getContentHeight() +
                    ", W: " + view.getWidth() +
                    ", H: " + view.getHeight());
        }

        // do double tap zoom, invoke text reflow after the zoom.
        if (doubleTapZoomPending && beginScale != scale && lastScale == scale) {
            if (MailSettings.debugLog) {
                Logger.debug("WebViewScaleController", "    double tap zoom start");
            }
            // Cleared before reflowing so a later TextReflowCallback result returns early. The
            // condition means the zoom has settled on a scale other than beginScale.
            doubleTapZoomPending = false; // ok, new picture done.
            reflowKeepPosition(lastScale, beginScale);
        }
    }

    public static float getMessageContentWidth(Context context, float webviewScale) {
        boolean isHorizontal = MailUtils.isHorizontal(context);
        int webviewWidth = isHorizontal ? ListItemUtil.getScreenWidth(context) - ListItemUtil.getFixedLandscapeFooterWidth(context) : ListItemUtil.getPortraitWidth(context);
        // Example: portrait width 1080 at scale 2.5 gives 432 - 16 = 416.
        float messageContentWidth = (webviewWidth / webviewScale) - 2 * 8;
        if (MailSettings.verboseCharsetLog)
            Logger.debug("WebViewScaleController", "getMessageContentWidth: " + messageContentWidth +
                    ", isHorizontal: " + isHorizontal +
                    ", webviewScale: " + webviewScale +
                    ", webviewWidth: " + webviewWidth);
        return messageContentWidth;
    }

    /**
     * Arguments are the new scale, then the old one. For example, 2.0 and 1.0 on a 720 by 1200
     * view give javascript:textReflowKeepPosition(2.0, 1.0, 1200, 720);.
     */
    final void reflowKeepPosition(float newscale, float scale) {
        String req = String.format("javascript:textReflowKeepPosition(%s, %s, %s, %s);", String.valueOf(newscale), String.valueOf(scale), String.valueOf(webView.getHeight()), String.valueOf(webView.getWidth()));
        webView.loadUrl(req);
    }
}
