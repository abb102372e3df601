/*
 * Refreshes the activity's attachments and then dismisses the dialogs in its fragment manager, in
 * that order, on any click.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class ResetDialogClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;
	ResetDialogClickListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int whichButton) {
		activity.refreshAttachments();
		DialogUtil.dismissDialogs(activity.getFragmentManager());
	}
}
