/*
 * Handles the action bar's back-up tap for MailFormatSettings by logging under the owner's tag and
 * finishing; any save happens in the owner's onPause while valid.
 */
package com.htc.android.mail.setting;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class MailFormatBackListener implements View.OnClickListener {
	final MailFormatSettings owner;
	MailFormatBackListener(MailFormatSettings mail_format_settings) {
		this.owner = mail_format_settings;
	}

	@Override
	public void onClick(View v) {
	    if (DebugFlags.debugLog) Logger.debug(this.owner.logTag, "press BackUp>");
	    this.owner.finish();
	}
}
