package com.htc.android.mail;

import android.content.DialogInterface;

// Saves the draft after a failed send, then exits
class SaveDraftOkClickListener implements DialogInterface.OnClickListener {
	final ComposeDialogFactory owner;
	SaveDraftOkClickListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(final DialogInterface dialog, final int whichButton) {
		// The draft is saved before exit so the message is kept.
		owner.activity.runSaveDraft(true);
		owner.activity.exitComposeActivity();
	}

}
