/*
 * Broadcast receiver bound to one pinger. A heartbeat-timeout action clears the heartbeat and
 * aborts the connection. The abort action, only when the pinger's killOnFailure flag is set,
 * starts a thread that kills this process.
 */
package com.htc.android.mail.easdp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.htc.android.mail.eassvc.util.EasLog;

class ActionReceiver extends BroadcastReceiver {

	ActionReceiver(PushPinger pinger) {
		owner = pinger;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with no action are logged and dropped before any action matching.
		if (intent == null || TextUtils.isEmpty(intent.getAction())) {
			EasLog.error("DirectPushReceiver", owner.logId, "onReceiver: intent action is null, skip");
			return;
		}
		String actionName = intent.getAction();
		EasLog.info("DirectPushReceiver", owner.logId, "onReceive, intent: " + actionName);
		
		if (actionName.equals(owner.heartbeatAction)) {
			owner.clearHeartbeat();
			owner.abortConnection(PushPinger.AbortReason.ForceStopByHeartbeatTimeout);
		} else if (actionName.equals(owner.abortAction) && owner.killOnFailure) {
			// Aborting the connection failed: restart direct push by killing this process
			EasLog.error("DirectPushReceiver", owner.logId, "Abort http fail! kill self to restart directpush.");
			// The kill runs on a separate named thread rather than inside onReceive.
			Thread killMySelf = new Thread(new KillSelfTask(this));
			killMySelf.setName("killMyself");
			killMySelf.start();
		}
		if (Common.DEBUG)
			EasLog.info("DirectPushReceiver", owner.logId, "< onReceive");
	
	}
	
	final PushPinger owner;
};
