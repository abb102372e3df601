/*
 * Asks the input method manager to show the keyboard for serverEdit with SHOW_IMPLICIT, which
 * marks the request as not made explicitly by the user.
 */
package com.htc.android.mail.easclient;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowSoftInputRunnable implements Runnable {
	final ExchangeFullSetting setting;

    ShowSoftInputRunnable(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void run() {
		// open the keyboard for the server field
		InputMethodManager imm = (InputMethodManager) setting.getBaseContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(setting.serverEdit, InputMethodManager.SHOW_IMPLICIT);
	}
}
