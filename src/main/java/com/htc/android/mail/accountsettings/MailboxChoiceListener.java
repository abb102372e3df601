/*
 * Records taps in the folder-sync multi-choice dialog as pending changes keyed by mailbox id, and
 * lets a second tap on the same mailbox cancel the first.
 */
package com.htc.android.mail.accountsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mailboxs;

class MailboxChoiceListener implements DialogInterface.OnMultiChoiceClickListener 
{
	final Mailboxs mMailboxes;
	final FolderSyncDialogFactory mOwner;
	
	MailboxChoiceListener(FolderSyncDialogFactory owner, Mailboxs mailboxes)
	{
		mOwner = owner;
		mMailboxes = mailboxes;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) 
	{
		Mailbox mailbox = mMailboxes.getMailbox(which);
		// checked state changes are kept in pendingMailboxChanges until the dialog is confirmed
		if (mailbox != null) {
			// A mailbox of type Integer.MAX_VALUE cannot be unchecked: its row is set back to
			// checked and no change is recorded.
			if (mailbox.getType() == Integer.MAX_VALUE) {
				((AlertDialog) dialog).getListView().setItemChecked(which, true);
			} else if ((mOwner.mOwner.pendingMailboxChanges.get(mailbox.getMailboxId())) != null) {
				mOwner.mOwner.pendingMailboxChanges.remove(Long.valueOf(mailbox.getMailboxId()));
			} else {
				mOwner.mOwner.pendingMailboxChanges.put(Long.valueOf(mailbox.getMailboxId()), isChecked);
			}
		}
	}
}
