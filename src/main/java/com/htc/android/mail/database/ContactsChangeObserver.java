/*
 * Relays contact database changes to the ImportantMailStore on its background handler: each change
 * marks the cache stale, then notifies the store's observers unless a sync is running and the last
 * broadcast was within the interval.
 */
package com.htc.android.mail.database;

import android.database.ContentObserver;
import android.os.Handler;

import com.htc.android.mail.Logger;

class ContactsChangeObserver extends ContentObserver {
    final ImportantMailStore store;

    ContactsChangeObserver(ImportantMailStore store, Handler h) {
        super(h);
        this.store = store;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (ImportantMailStore.debug) {
            Logger.info("ImportantMailStore", "contacts changed, syncing: " + store.syncActive);
        }
        store.invalidate();
        long now = System.currentTimeMillis();
        // While a sync runs, broadcasts are limited to one per interval
        if (!store.syncActive
                || store.syncActive && (now - store.lastBroadcastTime > ImportantMailStore.broadcastInterval)) {
            if (ImportantMailStore.debug) {
                Logger.info("ImportantMailStore", "start broadcast changed");
            }
            // The time is recorded before notifying, so during an active sync every change for the
            // next interval only invalidates the cache and its broadcast is skipped.
            store.lastBroadcastTime = now;
            store.notifyAllObservers();
        }
    }
}
