/*
 * Runnable that hides the list view's cover view when run, by passing 8 to setCoverViewVisibility.
 */
package com.htc.android.mail.read;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

/**
 * Hides the cover view of the list view.
 *
 *
 */
class DismissCoverViewRunnable implements Runnable {
    
    final MailThreadWebView webView;
    
    DismissCoverViewRunnable(MailThreadWebView mailThreadWebView) {
        this.webView = mailThreadWebView;
    }
    
    @Override
    public void run() {
        // When the web view has no list view set, the run does nothing at all.
        if (webView.listView != null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadWebView", "mDismissCoverViewRunnable run");
            }
            this.webView.listView.setCoverViewVisibility(8);
        }
    }

}
