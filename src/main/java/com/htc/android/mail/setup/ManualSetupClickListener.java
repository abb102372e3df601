/*
 * Forwards each click to the static EcNewAccountSetup.performNextClick for the activity it holds.
 */
package com.htc.android.mail.setup;

import android.view.View;

class ManualSetupClickListener implements View.OnClickListener {
	final EcNewAccountSetup screen;

	ManualSetupClickListener(EcNewAccountSetup p) {
		screen = p;
	}

	public final void onClick(android.view.View v) {
		EcNewAccountSetup.performNextClick(screen);
	}
}
