/*
 * Handles a choice from an attachment item dialog. Option 0 shows dialog 2009 when the current
 * attachment's status is missing and dialog 2010 otherwise. Option 1 removes the attachment at the
 * activity's anchor view, and any other index does nothing.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class AttachFileClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;
	AttachFileClickListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
		case 0: // open
			if (activity.attachment.status==Attachment.AttachmentStatus.missing) {
				DialogUtil.showDialogFragment(activity.getFragmentManager(), 2009, null, activity.dialogListener);
				break;
			}
			DialogUtil.showDialogFragment(activity.getFragmentManager(), 2010, null, activity.dialogListener);
			break;
		case 1: // remove
			activity.removeAttachment(activity.anchorView);
			break;
			default:
				break;
		}
	}
}
