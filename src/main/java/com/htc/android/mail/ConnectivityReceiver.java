/*
 * Listens for connectivity-change broadcasts for the main activity and, when the active network
 * reports itself connected, asks that activity to notify its account listeners. Any other action,
 * no active network, or a network not yet connected leads to nothing beyond optional logging.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityReceiver extends BroadcastReceiver {
    final MultipleActivitiesMain outer;

    ConnectivityReceiver(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MultipleActivitiesMain.DEBUG) {
            Logger.info(MultipleActivitiesMain.TAG, "Action>" + action);
        }
        // Other actions delivered to this receiver are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager
                    .getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so this check avoids a
            // crash while offline.
            if (info != null) {
                if (DebugFlags.debugLog) {
                    Logger.info(MultipleActivitiesMain.TAG, "android.net.conn.CONNECTIVITY_CHANGE: " + info.getState());
                }
                // Changes to disconnected or connecting pass through silently; only a connected
                // network triggers the callback.
                if (info.isConnected()) {
                    outer.notifyAccountListeners();
                }
            }
        }
    }
}
