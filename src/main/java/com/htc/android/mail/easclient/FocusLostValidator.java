package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnFocusChangeListener;

/**
 * Fills the user name and server from the e-mail address each time the field loses focus.
 */
class FocusLostValidator implements OnFocusChangeListener {
	final ExchangeFullSetting setting;

    FocusLostValidator(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
        	setting.fillFromEmailAddress();
        }
	}
}
