package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnFocusChangeListener;

/**
 * Checks the account fields each time one of them loses focus; the result is not used here.
 */
class FocusLostValidator implements OnFocusChangeListener {
	final ExchangeFullSetting setting;

    FocusLostValidator(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
        	setting.isAccountValid();
        }
	}
}
