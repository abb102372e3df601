/*
 * Enables the footer button, and lets it take focus, only while the account name text is
 * non-empty; the other two TextWatcher callbacks do nothing.
 */
package com.htc.android.mail.easclient;

import android.text.Editable;
import android.text.TextWatcher;

class AccountNameWatcher implements TextWatcher {
	final AccountNameSetting setting;

	AccountNameWatcher(final AccountNameSetting setting) {
		this.setting = setting;
	}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// footerButton may be null, in which case typing changes nothing.
    	if (setting.footerButton != null) {
    		setting.footerButton.setEnabled(s.length() > 0);
    		setting.footerButton.setFocusable(s.length() > 0);
    	}
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void afterTextChanged(Editable s) {}
}
