/*
 * Runnable posted by NewAccountSaveScreen.updateNextButton. It enables the next button and makes
 * it focusable only when both the name and description fields are non-empty, and it does no work
 * once the activity is finishing or destroyed.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class SaveButtonUpdater implements Runnable {
	final NewAccountSaveScreen screen;

	SaveButtonUpdater(NewAccountSaveScreen s) {
		screen = s;
	}

	public void run() {
		if (screen.activity != null && !screen.activity.isFinishing() && !screen.activity.isDestroyed()) {
			// description holds the name field's text, and email holds the description field's
			// text.
			String description = screen.nameEdit.getText().toString();
			String email = screen.descEdit.getText().toString();

			if (description == null || email == null) {
				screen.nextButton.setEnabled(false);
				screen.nextButton.setFocusable(false);
				return;
			}

			if (screen.descEdit.length() > 0) {
				// Each run with text in the description field installs a new select-all listener,
				// replacing the previous one.
				screen.descEdit.setOnFocusChangeListener(new FocusSelectAllListener(this));
			}
			if (description.length() > 0 && email.length() > 0) {
				screen.nextButton.setEnabled(true);
				screen.nextButton.setFocusable(true);
			} else {
				screen.nextButton.setEnabled(false);
				screen.nextButton.setFocusable(false);
			}
		} else {
			if (DebugFlags.debugLog)
				Logger.log("EcNewAccountScreen4UI", "activity is finishing");
		}
	}
}
