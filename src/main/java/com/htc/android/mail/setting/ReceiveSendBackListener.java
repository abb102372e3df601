/*
 * Handles the action bar's back-up tap for ReceiveSendSettings by logging and finishing the
 * activity; finishing pauses it, and onPause then saves while valid.
 */
package com.htc.android.mail.setting;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class ReceiveSendBackListener implements View.OnClickListener {
	final ReceiveSendSettings owner;
	ReceiveSendBackListener(ReceiveSendSettings receive_send_settings) {
		this.owner = receive_send_settings;
	}

	@Override
	public void onClick(View v) {
	    if (DebugFlags.debugLog) Logger.debug("ReceiveSendSettings", "press BackUp>");
	    owner.finish();
	}
}
