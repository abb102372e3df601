/*
 * When the frame around the message body is tapped, it focuses the body editor and scrolls to the
 * body text, but only while canSaveDraft returns false.
 */
package com.htc.android.mail;

import android.view.View;

class BodyFrameClickListener implements View.OnClickListener {

	final ComposeActivity.BodyWebEditor bodyHolder;
	final ComposeActivity activity;

	BodyFrameClickListener(ComposeActivity.BodyWebEditor bodyHolder, ComposeActivity activity) {
		this.bodyHolder = bodyHolder;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		boolean isChanged = bodyHolder.activity.canSaveDraft();
		if (MailSettings.debugLog) {
			Logger.log("ComposeActivity", "mWebBodyTextFrameLayout.onClick()>" + isChanged);
		}
		// Once canSaveDraft reports true, this tap does nothing beyond logging.
		if (!isChanged) {
			bodyHolder.isDirty();
			bodyHolder.requestFocus();
			bodyHolder.activity.scrollBodyText();
		}
	}
}
