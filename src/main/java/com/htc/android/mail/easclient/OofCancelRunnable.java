/*
 * Calls cancelOof for the listener's account through office.oofApi; any exception, including one
 * from a null oofApi after a disconnect, is caught and printed.
 */
package com.htc.android.mail.easclient;

class OofCancelRunnable implements Runnable {
	final OofCancelListener listener;

    OofCancelRunnable(final OofCancelListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			listener.office.oofApi.cancelOof(listener.office.accountId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
