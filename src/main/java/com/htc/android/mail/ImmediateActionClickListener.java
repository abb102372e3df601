/*
 * Removes the attachment at the activity's anchor view on any click, whatever the index or button.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ImmediateActionClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;
	ImmediateActionClickListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int which) {
		activity.removeAttachment(activity.anchorView);
	}	
}
