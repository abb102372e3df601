/*
 * Runnable that logs using the receiver's pinger log id, then ends the current process by killing
 * its own pid.
 */
package com.htc.android.mail.easdp;

import com.htc.android.mail.eassvc.util.EasLog;

class KillSelfTask implements Runnable {

	KillSelfTask(ActionReceiver actionReceiver) {
		mActionReceiver = actionReceiver;
	}

	@Override
	public void run() {
		EasLog.info("DirectPushReceiver", mActionReceiver.owner.logId, "do Process.killProcess!!!");
		android.os.Process.killProcess(android.os.Process.myPid());	
	}
	
	final ActionReceiver mActionReceiver;
};
