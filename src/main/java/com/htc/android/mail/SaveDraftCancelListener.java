/*
 * No-op handler for the cancel choice of the save-after-failure dialog; nothing is saved or sent.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class SaveDraftCancelListener implements DialogInterface.OnClickListener {
	final ComposeDialogFactory owner;
	SaveDraftCancelListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(final DialogInterface dialog, final int whichButton) {
		//Do nothing
	}

}
