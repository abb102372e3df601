package com.htc.android.mail.easclient;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Refreshes the Next button of the setup screen as the user types.
 */
class NextButtonWatcher implements TextWatcher {
	final AbstractExchangeSetupActivity activity;

	NextButtonWatcher(final AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Each edit re-checks the whole form through updateNextButton, so the edited text s itself is
	 * not used.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Views are set up before this watcher is attached, but the button may be gone once the
		// activity is destroyed.
		if (activity.footerButton != null) {
			activity.updateNextButton();
		}
	}
}
