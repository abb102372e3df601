/*
 * Client for the compose body WebView: when a page finishes loading it attaches the body editor's
 * picture listener, and it overrides every URL load so the editor never navigates away.
 */
package com.htc.android.mail;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.android.mail.compose.ComposeUtil;

class BodyWebViewClient extends WebViewClient {

	final ComposeActivity.BodyWebEditor holder;

	BodyWebViewClient(ComposeActivity.BodyWebEditor holder) {
		this.holder = holder;
	}

	@Override
	public void onPageFinished (WebView view, String url) {
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "mWebBodyTextViewClient: onPageFinished");
		ComposeUtil.logWithTimestamp("onPageFinished");
		holder.attachPictureListener();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// links inside the compose body are never loaded
		return true;
	}
}
