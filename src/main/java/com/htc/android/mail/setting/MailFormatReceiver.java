/*
 * Receives the media broadcasts that MailFormatSettings registers for and tells that activity's
 * callback that storage changed. The action is only logged, so every registered action is handled
 * the same way.
 */
package com.htc.android.mail.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class MailFormatReceiver extends BroadcastReceiver {
	final MailFormatSettings owner;

	MailFormatReceiver(MailFormatSettings settings) {
		this.owner = settings;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DebugFlags.debugLog) Logger.debug(this.owner.logTag, "receive action = " + action);
        // Skipped while no callback has been set.
        if (owner.callback!=null) {
            owner.callback.onStorageChanged();
        }
	}
}
