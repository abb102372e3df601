/*
 * Whenever the manual-save dialog is dismissed, by a button or by cancelling, clears the
 * activity's backPressed flag.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ManualSaveDismissListener implements DialogInterface.OnDismissListener {

	final ComposeActivity activity;

	ManualSaveDismissListener(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (MailSettings.debugLog) {
			Logger.log("ComposeActivity", "mManualSaveDismiss>");
		}
		activity.backPressed = false;
	}
}
