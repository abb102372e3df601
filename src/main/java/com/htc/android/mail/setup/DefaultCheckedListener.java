/*
 * Listens to the default-account checkbox and only logs each change when
 * NewAccountSaveScreen.debugLog is on; buildAccountValues reads the checked state later.
 */
package com.htc.android.mail.setup;

import android.widget.CompoundButton;

import com.htc.android.mail.Logger;

class DefaultCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final NewAccountSaveScreen screen;

	DefaultCheckedListener(NewAccountSaveScreen s) {
		screen = s;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (NewAccountSaveScreen.debugLog)
			Logger.log("EcNewAccountScreen4UI", "HtcCheckBox mDefaultChkbox is clicked");
	}

}
