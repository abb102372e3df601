package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.htc.android.mail.Logger;

/**
 * Listens for connectivity changes and tells the service when the network is connected.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * The service this receiver reports to.
     */
    final MailService service;
    /**
     * Creates a new connectivity receiver.
     * @param service the service to which this will be associated
     */
    ConnectivityReceiver(final MailService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An intent with a null action makes the equals call below throw.
        String action = intent.getAction();
        if (MailService.debugLogging) {
            Logger.debug("MailService", "broadcast received action=" + action);
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (MailService.debugLogging) {
                Logger.debug("MailService", "get CONNECTIVITY_ACTION from ConnectivityManager");
            }
            // When the extra is missing, the default false counts as connected, so
            // onNetworkConnected runs.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                if (MailService.debugLogging) {
                    Logger.debug("MailService", "Network connected!");
                }
                // This is only called on connect. Loss of connectivity produces no callback here.
                service.onNetworkConnected();
            }
        }
    }
}
