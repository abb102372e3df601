package com.htc.android.mail.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

/**
 * A storage card that comes or goes changes which attachments are at hand, so the list is loaded
 * again; the action is only logged.
 */
class MediaStateReceiver extends BroadcastReceiver {
	final AttachListFragment fragment;

	MediaStateReceiver(AttachListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugFlags.debugLog) Logger.debug("AttachListFragment", "receive action = " + intent.getAction());
		// Every action received causes a reload; nothing here filters the action.
		fragment.loadAttachments();
	}
}
