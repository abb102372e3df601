/*
 * Handles each new picture the mail web view draws. It forwards the picture to the overlay
 * controller, writes profiler markers and tells the thread activity the page is ready. On the
 * first picture after the render-complete flag is set, it also hides the cover view and cancels
 * the queued render-complete runnable. The horizontal overflow check runs only with debug logging
 * on.
 */
package com.htc.android.mail.read;

import android.graphics.Picture;
import android.webkit.WebView;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ReadScreenUtil;

class PictureReadyListener implements WebView.PictureListener {
    
    final MailThreadWebView webView;
    
    PictureReadyListener(MailThreadWebView webView) {
        this.webView = webView;
    }
    
    @Override
    public void onNewPicture(WebView view, Picture picture) {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadWebView", "onNewPicture, scale = " + view.getScale() + ", contentHeight = " + view.getContentHeight() + ", W: " + this.webView.getWidth() + ", H: " + this.webView.getHeight() + ", mIsLaunchWaitWebViewReady: " + this.webView.isFirstLaunch);
        }
        this.webView.overlayController.onNewPicture(view, picture);
        if (MailSettings.debugLog) {
            checkHorizontalScroll((MailThreadWebView) view);
        }
        // The profiler markers are written at error level when debug logging is on or the system
        // property profiler.performance is 1.
        if (MailSettings.debugLog || com.htc.lib2.opensense.util.SystemWrapper.SystemProperties.getInt("profiler.performance", 0) == 1) {
            Logger.error("AutoTest", "[AutoProf](304) [LAUNCH_TIME][Mail][ReadThreadActivity][DATA_READY]");
            Logger.error("AutoTest", "[AutoProf](302) [OTHER][MAIL][LoadWebView][FINISH]" + System.currentTimeMillis());
        }
        // onPageReady is called on every new picture while isFirstLaunch is false; while it is
        // true, nothing is reported here.
        if (!webView.isFirstLaunch) {
            webView.threadActivity.onPageReady();
        }
        // renderComplete is used up once. It is cleared, the cover is hidden directly and the
        // queued renderCompleteRunnable is removed, so later pictures skip this block. listView
        // must be set here, because it is used without a null check.
        if (this.webView.renderComplete) {
            this.webView.renderComplete = false;
            this.webView.listView.setCoverViewVisibility(8);
            this.webView.removeCallbacks(this.webView.renderCompleteRunnable);
        }
    }

	/**
	 * Logs content wider than the list view, with the expanded message id, or -1 when there is no
	 * adapter or expanded item. For example, a range of 1500 against a width of 1080 is logged,
	 * while 1080 against 1080 is not.
	 */
	private void checkHorizontalScroll(MailThreadWebView target) {
		if (target != null) {
			int horizontalScrollRange = target.getComputeHorizontalScrollRange();
			int visibleWidth = this.webView.listView.getWidth();
			if (horizontalScrollRange > visibleWidth) {
				long messageId = -1;
				MailThreadAdapter adapter = this.webView.listView.getMailThreadAdapter();
				if (adapter != null) {
					ReadScreenUtil.MessageData item = adapter.getExpandedItem();
					if (item != null) {
						messageId = item.messageId;
					}
				}
				if (MailSettings.debugLog) {
					Logger.info("MailThreadWebView", "horizontalScrollRange: " + horizontalScrollRange + ", visibleWidth: " + visibleWidth + ", messageId: " + messageId);
				}
			}
		}
	}
}
