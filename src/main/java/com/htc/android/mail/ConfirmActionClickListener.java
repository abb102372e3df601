/*
 * Removes the attachment at the activity's anchor view when index 0 is clicked; any other value,
 * including the negative DialogInterface button constants, is ignored.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ConfirmActionClickListener implements DialogInterface.OnClickListener {

	final ComposeActivity activity;
	ConfirmActionClickListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int whichButton) {
		switch (whichButton) {
		case 0:
			activity.removeAttachment(activity.anchorView);
			break;
		default:
			break;
		}
		
	}
}
