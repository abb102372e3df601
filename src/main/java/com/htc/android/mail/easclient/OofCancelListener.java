/*
 * On dialog cancel, sets office.cancelled and then calls cancelOof for the account on a new
 * thread, so the service call does not run on the thread that delivered the cancel.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

import com.htc.android.mail.eassvc.util.EasLog;

class OofCancelListener implements DialogInterface.OnCancelListener {
	final OutOfOffice office;

	OofCancelListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "onCancel");
		office.cancelled = true;
		new Thread(new OofCancelRunnable(this)).start();
	}
}
