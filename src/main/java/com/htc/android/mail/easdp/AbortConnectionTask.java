/*
 * Runnable that, while holding the pinger's lock, aborts and drops the pinger's current connection
 * and records the given reason; if no connection is set, it does nothing.
 */
package com.htc.android.mail.easdp;

import com.htc.android.mail.eassvc.util.EasLog;

class AbortConnectionTask implements Runnable {

	AbortConnectionTask(PushPinger pinger, PushPinger.AbortReason reason) {
		this.owner = pinger;
		this.status = reason;
	}
	
	@Override
	public void run() {
		synchronized (owner.lock) {
			if (owner.connection != null) {
				EasLog.info("DirectPushReceiver", owner.logId, "abortConnection(thread): status=" + status);
				owner.setMiniStatus(status, "abortConnection(thread)");
				try {
					owner.connection.abort();
				}
				catch (Exception e) { e.printStackTrace(); }
				// The connection is cleared even when abort() threw, so a later run finds it null
				// and skips.
				owner.connection = null;
				owner.clearConnection();
				if (Common.DEBUG)
					EasLog.info("DirectPushReceiver", owner.logId, "abortConnection done(thread).");
			}
		}
	}
	
	final PushPinger owner;
	final PushPinger.AbortReason	status;
};
