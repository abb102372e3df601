package com.htc.android.mail.setup;

import android.view.View;

/**
 * Next button on the first setup screen; re-renders through refreshScreen.
 */
class NextClickListener implements View.OnClickListener {
	final EcNewAccountSetup screen;

	NextClickListener(EcNewAccountSetup p) {
		screen = p;
	}

	public final void onClick(android.view.View v) {
		screen.refreshScreen();
	}
}
