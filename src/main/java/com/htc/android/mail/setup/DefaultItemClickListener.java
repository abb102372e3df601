/*
 * Flips the default-account checkbox when its list row is clicked, so a tap anywhere on the row
 * changes the setting; each flip also reaches the checkbox's own change listener.
 */
package com.htc.android.mail.setup;

import android.view.View;

import com.htc.android.mail.Logger;

class DefaultItemClickListener implements View.OnClickListener {
	final NewAccountSaveScreen screen;

	DefaultItemClickListener(NewAccountSaveScreen s) {
		screen = s;
	}

	public void onClick(View v) {
		if (NewAccountSaveScreen.debugLog)
			Logger.log("EcNewAccountScreen4UI", "HtcCheckBox mDefaultChkboxListItem is clicked");
		if (screen.defaultAccountCheckBox.isChecked())
			screen.defaultAccountCheckBox.setChecked(false);
		else
			screen.defaultAccountCheckBox.setChecked(true);
	}

}
