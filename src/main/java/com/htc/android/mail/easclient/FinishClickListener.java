/*
 * Dialog button listener that finishes the given setup activity whichever button is pressed; case
 * 31 of setCurrentTab uses it.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
	final AbstractExchangeSetupActivity activity;
	
	FinishClickListener(AbstractExchangeSetupActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
