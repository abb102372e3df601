package com.htc.android.mail.sync;

import android.content.Intent;

/**
 * Names of the platform's sync broadcasts.
 */
public class SyncActions {
	/**
	 * The broadcast that tells a sync started or ended (extras "authority" and "active"), or ""
	 * where the platform sends none.
	 */
	public static String getStateChangedAction() {
		try {
			// The constant is read by reflection, so this still runs where Intent lacks it.
			return (String) Intent.class.getField("ACTION_SYNC_STATE_CHANGED").get(null);
		} catch (Exception e) {
			return "";
		}
	}
}
