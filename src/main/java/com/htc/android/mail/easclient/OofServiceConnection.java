/*
 * Connects the out-of-office screen to the service. On connect it stores the service interface in
 * oofApi and delivers message 100 to office.handler; on disconnect it clears oofApi.
 */
package com.htc.android.mail.easclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

class OofServiceConnection implements ServiceConnection {
	final OutOfOffice office;

	OofServiceConnection(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "onServiceConnected");
		// A finishing screen leaves oofApi unset and gets no message.
		if (office.isFinishing()) {
			if (office.logEnabled)
				EasLog.debug("OutOfOffice", office.accountId, "onServiceConnected: finish");
			return;
		}
		office.oofApi = EasPimService.Stub.asInterface(service);
		Message msg = office.handler.obtainMessage();
		msg.what = 100;
		// dispatchMessage handles the message at once on the calling thread instead of queuing it,
		// so the tab switch happens inside this callback.
		office.handler.dispatchMessage(msg);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "onServiceDisconnected");
		office.oofApi = null;
	}
}
