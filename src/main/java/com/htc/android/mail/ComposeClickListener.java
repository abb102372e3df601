/*
 * Listens for clicks and toggles the Cc field on the compose activity, whichever view was clicked.
 */
package com.htc.android.mail;

import android.view.View;

class ComposeClickListener implements View.OnClickListener {

	final ComposeActivity activity;

	ComposeClickListener(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.toggleCcVisibility();
	}
}
