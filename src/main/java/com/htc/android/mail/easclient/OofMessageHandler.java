/*
 * Handles two messages: 100 switches to tab 1, and 101, while the screen is not destroyed, shows
 * dialog 2027 with the saving-settings text and switches to tab 2. Any other what value is only
 * logged, and only when logEnabled is set.
 */
package com.htc.android.mail.easclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;

class OofMessageHandler extends Handler {
	final OutOfOffice office;

	OofMessageHandler(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void handleMessage(Message msg) {
		if (office.logEnabled )
			EasLog.debug("OutOfOffice", office.accountId, "msg.what: " + msg.what);

 	if ( msg.what == 100 ) {
 	     office.setCurrentTab(1);
 	}else if ( msg.what == 101 ) {
 		if ( !office.destroyed ){
 			Bundle message = new Bundle();
 			message.putString( "message", office.getString(R.string.oof_saving_setting_to_server) );
 			DialogUtil.showDialogFragment(office.getFragmentManager(), 2027, message, null);
 			office.setCurrentTab(2);
 		}
 	}
 }
}
