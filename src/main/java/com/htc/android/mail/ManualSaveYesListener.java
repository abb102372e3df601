/*
 * Handles the positive button of the manual-save prompt: calls runSaveDraft with true, then leaves
 * through the back-key exit path, so the save is started before the exit call.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ManualSaveYesListener implements DialogInterface.OnClickListener {

	final ComposeActivity activity;

	ManualSaveYesListener(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int btnName) {
		if (MailSettings.debugLog) {
			Logger.log("ComposeActivity", "mManualSaveYes>");
		}
		activity.runSaveDraft(true);
		activity.backKeyExit();
	}
}
