/*
 * Forwards document-menu choices 0 and 1 to attachFromSource with the same index; any other index
 * is ignored.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class AttachPickerClickListener implements DialogInterface.OnClickListener {

	final ComposeDialogFactory owner;
	AttachPickerClickListener(ComposeDialogFactory p){
		this.owner=p;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case 0:
				owner.activity.attachFromSource(0);
				break;
			case 1:
				owner.activity.attachFromSource(1);
				break;
		}
	}
}
