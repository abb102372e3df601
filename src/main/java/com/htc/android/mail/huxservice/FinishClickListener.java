/*
 * A dialog listener that calls finish() on the ServiceHandler's huxService, whichever button was
 * pressed.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

	HuxService.ServiceHandler service;
	
	FinishClickListener(HuxService.ServiceHandler service) {
		this.service = service;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int item) {
		service.huxService.finish();
	}

}
