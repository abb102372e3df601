/*
 * Runnable posted by NewAccountSaveScreen.updateContent that fills the save screen while the
 * activity is alive: the title as on the first screen, the footer texts, a name equal to the
 * address and a prefilled description, then focus on the description field.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;

class ScreenContentUpdater implements Runnable {
	final NewAccountSaveScreen screen;

	ScreenContentUpdater(NewAccountSaveScreen s) {
		screen = s;
	}

	public void run() {
		if (screen.activity != null && !screen.activity.isFinishing() && !screen.activity.isDestroyed()) {
			// Action bar
			String providerStr = screen.setupInfo.getProvider();
			if (DebugFlags.isDeviceFlagOne() && !"Other".equalsIgnoreCase(providerStr)) {
				screen.showTitleText(providerStr + " - Sign in");
			} else {
				screen.showTitleResource(R.string.newAccount);
			}

			// Footer button
			screen.previousButton.setText(R.string.previous);
			if (NewAccountSaveScreen.debugLog)
				Logger.log("EcNewAccountScreen4UI", "mCallingActivity>" + screen.setupInfo.getCallingActivity());

			// Calling activity 94 gets the common next label; any other value gets the done label.
			if (screen.setupInfo.getCallingActivity() != 94) {
				screen.nextButton.setText(R.string.ec_done);
			} else {
				screen.nextButton.setText(R.string.common_next);
			}

			if (NewAccountSaveScreen.debugLog)
				Logger.log("EcNewAccountScreen4UI", "providerStr>" + screen.setupInfo.getProvider());

			if (DebugFlags.isDeviceFlagOne() && "Verizon".equalsIgnoreCase(screen.setupInfo.getProvider())) {
				String emailAddess = screen.setupInfo.getEmailAddress();
				screen.descEdit.setText(emailAddess.substring(0, emailAddess.indexOf('@')));
			} else {
				// Use the domain as description unless an account already
				// uses it, then fall back to the full address.
				String emailAddress = screen.setupInfo.getEmailAddress();
				String desc = EcAccountUtil.getEmailDomain(emailAddress);
				if (!screen.hasAccountDescription(desc))
					screen.descEdit.setText(desc);
				else
					screen.descEdit.setText(emailAddress);
			}

			screen.nameEdit.setText(screen.setupInfo.getEmailAddress());
			screen.descEdit.requestFocus();
		} else {
			if (DebugFlags.debugLog)
				Logger.log("EcNewAccountScreen4UI", "activity is finishing");
		}
	}
}
