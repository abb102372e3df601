/*
 * Handles the action bar's back-up tap for MailPreferenceActivity by logging under that class's
 * static tag and finishing; nothing is saved or discarded here.
 */
package com.htc.android.mail.setting;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class MailPreferenceBackListener implements View.OnClickListener {
	final MailPreferenceActivity owner;
	MailPreferenceBackListener(MailPreferenceActivity mailPreferenceActivity) {
		this.owner = mailPreferenceActivity;
	}

	@Override
	public void onClick(View v) {
	    if (DebugFlags.debugLog) Logger.debug(MailPreferenceActivity.logTag, "press BackUp>");
	    owner.finish();
	}
}
