/*
 * Takes the web view off its software layer when run: it clears the flag, recycles the cached
 * bitmap and invalidates so the view redraws.
 */
package com.htc.android.mail.read;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

class NotifyRenderedRunnable implements Runnable {
    
    final MailThreadWebView webView;
    
    NotifyRenderedRunnable(MailThreadWebView mailThreadWebView) {
        this.webView = mailThreadWebView;
    }
    
    @Override
    public void run() {
        // Does nothing when the software layer is already off, so running it again has no effect.
        if (this.webView.useSoftwareLayer) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadWebView", "mNotifyPageRenderedInHardwareLayer run");
            }
            this.webView.useSoftwareLayer = false;
            this.webView.recycleCachedBitmap();
            this.webView.invalidate();
        }
    }

}
