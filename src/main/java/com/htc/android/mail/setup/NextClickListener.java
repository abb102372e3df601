package com.htc.android.mail.setup;

import android.view.View;

/**
 * Manual-setup button on the first setup screen; refreshScreen opens the manual incoming settings.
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
