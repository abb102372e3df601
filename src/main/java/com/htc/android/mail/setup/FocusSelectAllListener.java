/*
 * Selects all text of the save screen's description field each time that field gains focus.
 */
package com.htc.android.mail.setup;

import android.view.View;

class FocusSelectAllListener implements View.OnFocusChangeListener {
	final SaveButtonUpdater owner;

	FocusSelectAllListener(SaveButtonUpdater r) {
		owner = r;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			owner.screen.descEdit.selectAll();
		}
	}
}
