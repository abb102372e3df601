package com.htc.android.mail.easclient;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Editing a reply message marks the out-of-office form changed, so Save and Cancel are enabled.
 */
class OofTextWatcher implements TextWatcher {
	final OutOfOffice office;

	OofTextWatcher(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// The footer is built after the message fields, and text restored before then must not
		// touch it.
		if (office.saveButton != null && office.cancelButton != null) {
			// Any edit counts as a change, even one that puts back the original text; nothing here
			// turns the buttons off again.
			office.setButtonEnabled(office.saveButton, true);
			office.setButtonEnabled(office.cancelButton, true);
		}
	}
}
