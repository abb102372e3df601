/*
 * Handles the negative button of the manual-save prompt: deletes the compose temp files, then
 * leaves through the back-key exit path without calling runSaveDraft.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ManualSaveNoListener implements DialogInterface.OnClickListener {

	final ComposeActivity activity;

	ManualSaveNoListener(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int btnName) {
		if (MailSettings.debugLog) {
			Logger.log("ComposeActivity", "mManualSaveNo>");
		}
		activity.cleanupTempFiles();
		activity.backKeyExit();
	}
}
