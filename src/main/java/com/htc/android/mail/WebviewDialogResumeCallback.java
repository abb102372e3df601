/*
 * When the web-view dialog fragment resumes, sends message 9804 to the compose handler after a
 * one-second delay, because sendMessageDelayed takes milliseconds, rather than handling it
 * immediately.
 */
package com.htc.android.mail;

import android.os.Message;

import com.htc.android.mail.util.DialogUtil;

class WebviewDialogResumeCallback implements DialogUtil.AppDialogFragment.ResumeCallback {
	
	final ComposeActivity.ComposeHandler handler;
	
	WebviewDialogResumeCallback(ComposeActivity.ComposeHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onResumed() {
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_START onResumeDialog");
		Message message = handler.obtainMessage(9804);
		handler.sendMessageDelayed(message, 1000);
	}
}
