package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnFocusChangeListener;

// puts the cursor at the start of the server field when it gains focus
class SelectAllOnFocusListener implements OnFocusChangeListener {
	final ExchangeFullSetting setting;

    SelectAllOnFocusListener(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
        	// This places the cursor at position 0; it does not select the text, whatever the
        	// class name says.
        	setting.serverEdit.setSelection(0);
        }
	}
}
