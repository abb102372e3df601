/*
 * Handles the script result of a double-tap zoom check. When the page reports it handled, the
 * pending zoom ends with a position-keeping reflow.
 */
package com.htc.android.mail.read;

import android.webkit.ValueCallback;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class TextReflowCallback implements ValueCallback {

    final WebViewScaleController owner;

    TextReflowCallback(WebViewScaleController controller) {
        owner = controller;
    }

    @Override
    public void onReceiveValue(Object object) {
        handleReflowResult((String) object);
    }

    public void handleReflowResult(String value) {
        // If onNewPicture or a pinch cleared the flag first, the result is ignored, so the reflow
        // runs once.
        if (!owner.doubleTapZoomPending) {
            if (MailSettings.debugLog) {
                Logger.debug("WebViewScaleController", "already do text_reflow before");
            }
            return;
        }
        // Only "true", in any case, counts; null or any other text leaves the zoom pending.
        boolean isHandled = Boolean.parseBoolean(value);
        if (MailSettings.debugLog) {
            Logger.debug("WebViewScaleController", "onReceiveValue, isHandled: " + isHandled);
        }
        if (isHandled) {
            owner.doubleTapZoomPending = false; // ok, javascript done.

            owner.reflowKeepPosition(owner.webView.getScale(), owner.beginScale);// newscale, oldscale
        }
    }
}
