/*
 * Dialog button handler that opens the mail list for the owning fragment's account at that
 * account's inbox, then finishes the current activity. If the account has no inbox, the click does
 * nothing.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class DefaultFolderClickListener implements DialogInterface.OnClickListener{
	
	DialogCallbacks parent = null;
	
	DefaultFolderClickListener(DialogCallbacks caller) {
    	this.parent = caller;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Mailbox rootBox = null;
		rootBox = parent.owner.account.getInboxMailbox();
		if(rootBox!=null)
		{
			long mailboxId = rootBox.getMailboxId();
			DeviceUtils.startMailList(parent.owner.getActivity(),parent.owner.account, mailboxId,null);
			parent.owner.getActivity().finish();
		}
	}
}
