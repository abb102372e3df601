/*
 * No-op listener for the cancel choice of the discard dialog, so choosing cancel takes no action
 * of its own.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class DiscardCancelListener implements DialogInterface.OnClickListener {

	final ComposeDialogFactory owner;
	DiscardCancelListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(final DialogInterface dialog, final int whichButton) {
		// Do Nothing
	}

}
