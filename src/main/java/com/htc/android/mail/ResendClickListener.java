/*
 * Retries sending from the failed-send dialog by calling sendMail on the factory's activity with
 * both arguments true.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ResendClickListener implements DialogInterface.OnClickListener {
	final ComposeDialogFactory owner;
	ResendClickListener(ComposeDialogFactory p){
		this.owner=p;
	}
	//Resend button onClick event
	public void onClick(final DialogInterface dialog, final int whichButton) {
		owner.activity.sendMail(true, /*fromResend*/true);
	}

}
