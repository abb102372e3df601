/*
 * Passes the clicked index of the attachment-type list straight to the activity's addAttachment,
 * with no filtering or range check.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class AttachSourceClickListener implements DialogInterface.OnClickListener {
	final ComposeDialogFactory owner;

	AttachSourceClickListener(ComposeDialogFactory p) {
		this.owner = p;
	}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		owner.activity.addAttachment(which);
	}
}
