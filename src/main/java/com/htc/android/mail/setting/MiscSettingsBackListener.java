/*
 * Handles the action bar's back-up tap for MiscSettings by logging under the owner's tag and
 * finishing; no changes are saved or discarded.
 */
package com.htc.android.mail.setting;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class MiscSettingsBackListener implements View.OnClickListener {
	final MiscSettings owner;
	MiscSettingsBackListener(MiscSettings misc_settings) {
		this.owner = misc_settings;
	}

	@Override
	public void onClick(View v) {
	    if (DebugFlags.debugLog) Logger.debug(this.owner.logTag, "press BackUp>");
	    owner.finish();
	}
}
