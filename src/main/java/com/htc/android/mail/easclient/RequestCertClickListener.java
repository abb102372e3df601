/*
 * Dialog button listener that calls requestClientCert on the given activity for any button; it
 * backs the certClickListener used in case 34.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;

class RequestCertClickListener implements DialogInterface.OnClickListener {
	final AbstractExchangeSetupActivity activity;
	
	RequestCertClickListener(AbstractExchangeSetupActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.requestClientCert();
	}
	
}
