package com.htc.android.mail.read;

import android.text.style.URLSpan;
import android.view.View;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

public class ReadURLSpan extends URLSpan {

    // Notify a specified URL will be about to load.
    public interface UrlClickInterceptor {
        /**
         * @return Return true if the URL is handled by this method or the URL
         *         shouldn't be loaded.
         */
        boolean shouldOverrideUrl(String url);
    }

    private UrlClickInterceptor urlInterceptor;

    /**
     * A null handler is allowed and means every click opens the URL through the default URLSpan
     * behavior.
     */
    public ReadURLSpan(String url, UrlClickInterceptor handler) {
        super(url);
        urlInterceptor = handler;
    }

    @Override
    public void onClick(View widget) {
        if (MailSettings.debugLog)
            Logger.debug("ReadURLSpan","onClick");
        String url = this.getURL();
        if (urlInterceptor != null) {
            // The interceptor returning true suppresses the default open, so it must handle the
            // URL itself or mean to drop it.
            if (!urlInterceptor.shouldOverrideUrl(url)) {
                super.onClick(widget);
            }
        } else {
            super.onClick(widget);
        }
    }
}
