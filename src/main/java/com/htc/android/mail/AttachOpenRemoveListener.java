/*
 * Handles the open/remove dialog for the compose activity's current attachment. Open shows dialog
 * 2009 for a missing file and 2006 for a zero-size one; otherwise it hides the keyboard and opens
 * the attachment with the account's protocol. Remove deletes the attachment at the anchor view,
 * and index 2 only logs.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.htc.android.mail.util.DialogUtil;

class AttachOpenRemoveListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;
	AttachOpenRemoveListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int which) {
		if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "attachOpenOrRemove> " + which);
		switch (which) {
		case 0: // open
			if (activity.attachment.status==Attachment.AttachmentStatus.missing) {
				DialogUtil.showDialogFragment(activity.getFragmentManager(), 2009, null, activity.dialogListener);
				break;
			}
			else if (activity.attachment.fileSize == 0) {
                Logger.info("ComposeActivity", "file size is zero, bad file>");
                DialogUtil.showDialogFragment(activity.getFragmentManager(), 2006, null, activity.dialogListener);
                break;
            }

			InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden only when the To field exists, because its window token is
			// what the call needs.
			if (activity.toField != null)
				imm.hideSoftInputFromWindow(activity.toField.getWindowToken(), 0);
			
			// partId is set to 0 before the attachment is handed to openAttachment together with
			// the activity's handlerRef.
			activity.attachment.partId = 0;
			Attachment.openAttachment(activity, activity.attachment, activity.account.getProtocol(), activity.handlerRef);
			break;
		case 1: // remove
			activity.removeAttachment(activity.anchorView);
			break;
		case 2:
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "attach 3>");
			break;

		}
	}
}
