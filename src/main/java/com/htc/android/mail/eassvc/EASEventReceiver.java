/*
 * Forwards each broadcast it gets to EASAppSvc as an explicit intent. A connectivity change is
 * forwarded only when there is no active network or the active network is connected or
 * disconnected.
 */
package com.htc.android.mail.eassvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.util.EasLog;

public class EASEventReceiver extends BroadcastReceiver {
    private static final boolean debug = DebugFlags.debugBuild;

    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (debug) EasLog.info("EASEventReceiver", "onReceive: intent="+ intent);
        this.context = context;

        String intentAction = intent.getAction();
       	if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
    		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    		if (networkInfo == null) {
                EasLog.error("EASEventReceiver", "onReceive: NetworkInfo is null");
    		}
    		// A null NetworkInfo counts as an event, so losing every network is still forwarded.
    		// Other states, such as connecting, return without starting the service.
    		boolean isConnectOrDisconnect = (networkInfo == null) ||
    		                                (networkInfo.getState() == NetworkInfo.State.CONNECTED) ||
    		                                (networkInfo.getState() == NetworkInfo.State.DISCONNECTED);
        	if (!isConnectOrDisconnect) {
        	    if (debug) {
        	        EasLog.info("EASEventReceiver", "onReceive: CONNECTIVITY_ACTION : not connect/dissconnect event, " + networkInfo);
        	    }
        	    return;
        	}
        }

       	// Every action other than the connectivity one reaches this line with no filtering.
       	Intent explicit = EasCommon.explicitIntent(intent, context, EASAppSvc.class);
        context.startService(explicit);
    }

}
