/*
 * Dialog click handler that, whatever button is pressed, passes the fragment's current account id
 * and mailbox id to mSelectionCallback.addToMailbox.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class FolderActionClickListener implements DialogInterface.OnClickListener{
	
	MailListFragment owner = null;
	
	FolderActionClickListener(MailListFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.mSelectionCallback.addToMailbox(owner.account.getAccountId(), owner.mailbox.getMailboxId());
	}
}
