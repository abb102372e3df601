/*
 * Handles a pick in the folder switch dialog built for id 1049. It first dismisses the fragment's
 * dialogs. If the picked row maps to a mailbox of the account, it then posts message 4 to
 * refreshHandler carrying the ids involved.
 */
package com.htc.android.mail;

import android.content.DialogInterface;
import android.os.Message;

import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.popup.widget.SlidingMenu;

class SwitchFolderClickListener implements DialogInterface.OnClickListener{
	
	private long accountId;
	private long moveToTabId;
	private long mailboxId;
	private Account account;	
	DialogCallbacks parent = null;
	
	SwitchFolderClickListener(DialogCallbacks parent, Account account, long accountId, long moveToTabId, long mailboxId) {
		this.parent = parent;
		this.account = account;
		this.accountId = accountId;
		this.moveToTabId = moveToTabId;
		this.mailboxId = mailboxId;
	}			

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DialogUtil.dismissDialogs(this.parent.owner.getFragmentManager());
		SlidingMenu menu = this.parent.owner.callback.getSlidingMenu();
		if (menu.c())
			menu.c(true);

		// which is the row index, matching the order of account.getMailboxNames() used to build
		// the dialog.
		Mailbox mailbox = account.getMailboxByIndex(which);
		if (mailbox != null) {
			long toMailboxId = mailbox.getMailboxId();
			Message msg = this.parent.owner.refreshHandler
			.obtainMessage(4);
			// The order is account, picked mailbox, tab, then the mailbox shown when the dialog
			// was built; it must match whatever handles message 4.
			msg.obj = new Long[] { accountId, toMailboxId, moveToTabId, mailboxId };
			msg.sendToTarget();
		} else if (MailListFragment.DEBUG)
			Logger.warn("MailList", "select mailbox is null.");
	}
};
