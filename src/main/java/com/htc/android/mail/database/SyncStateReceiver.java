/*
 * Tracks whether a sync is running by listening for the sync-state broadcast and storing the flag
 * in the ImportantMailStore.
 */
package com.htc.android.mail.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.Logger;
import com.htc.android.mail.sync.SyncActions;

class SyncStateReceiver extends BroadcastReceiver {
	final ImportantMailStore store;
	
	SyncStateReceiver(ImportantMailStore s){
		store = s;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(SyncActions.getStateChangedAction())) {
			String auth = intent.getStringExtra("authority");
			boolean act = intent.getBooleanExtra("active", false);
			
			if (ImportantMailStore.debug) {
				Logger.info("ImportantMailStore", "Authority: " + auth + ", ACTION_SYNC_STATE_CHANGED: "
						+ act + ", Validated: " + store.isSynced());
			}
			store.syncActive =  act;
			// When a sync ends while the cache is stale, observers are notified here, which
			// delivers updates that ContactsChangeObserver throttled during the sync.
			if (!store.syncActive && !store.isSynced()) {
				store.notifyAllObservers();
			} 
		}

	}

}
