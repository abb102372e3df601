/*
 * Decides whether the outgoing-settings Next button can be pressed, using the current text of the
 * four fields on the OutgoingServerForm it was built with. OutgoingServerForm.updateNextButton
 * runs it on the UI thread.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class NextButtonUpdater2 implements Runnable {
	final OutgoingServerForm owner;

	NextButtonUpdater2(final OutgoingServerForm ecEditAccountOutgoing) {
		owner = ecEditAccountOutgoing;
	}

	@Override
	public void run() {
		// Returns at once when the activity is gone, so the views of a closed screen are never
		// touched.
		if ((owner.activity == null) || owner.activity.isFinishing()|| owner.activity.isDestroyed()) {
			if (DebugFlags.debugLog) {
				Logger.log("EcEditAccountOutgoingUI", "activity is finishing");
			}
			return;
		}
		String oHost = owner.outServerEdit.getText().toString().trim();
		String oUser = owner.outUserNameEdit.getText().toString();
		String oPassword = owner.outPasswordEdit.getText().toString()
				.trim();
		String oPort = owner.outPortEdit.getText().toString().trim();
		// Host, password and port are trimmed but the user name is not, so a user name of only
		// spaces counts as filled. For example, a host of "  " trims to "" and disables Next.
		boolean enabled = (oHost != null) && (oHost.length() > 0) && (oUser != null) && (oUser.length() > 0) && (oPassword != null) && (oPassword.length() > 0) && (oPort != null) && (oPort.length() > 0);

		if (enabled) {
			owner.nextButton.setEnabled(enabled);
			owner.nextButton.setFocusable(enabled);
		} else {
			owner.nextButton.setEnabled(enabled);
			owner.nextButton.setFocusable(enabled);
		}
	}
}
