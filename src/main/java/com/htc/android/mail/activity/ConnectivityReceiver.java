/*
 * Listens for connectivity-change broadcasts on behalf of the thread reader. Once the active
 * network reports connected, it asks the reader to remove its no-network dialog. Other actions, no
 * active network, or a state that is not yet connected all leave the dialog in place.
 */
package com.htc.android.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class ConnectivityReceiver extends BroadcastReceiver{
    final ReadThreadActivity activity;
    ConnectivityReceiver(ReadThreadActivity activity){
        this.activity=activity;
    }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(DebugFlags.debugLog) Logger.info("ReadThreadActivity", "Action>"+action);
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo =connMgr.getActiveNetworkInfo();
				
				// getActiveNetworkInfo returns null when no network is active, so this check
				// guards the state reads below and simply ignores that broadcast.
				if(networkInfo!=null){
					if(DebugFlags.debugLog) Logger.info("ReadThreadActivity", "android.net.conn.CONNECTIVITY_CHANGE: "+networkInfo.getState());
					if (networkInfo.isConnected()) {
						activity.removeNoNetworkDialog();
					}
				}
			}
		}
		
	}
