/*
 * Handles a pick in a sort dialog. listState maps the row to a sort value for the current mailbox,
 * which is saved on the account, logged and announced. Then message 6 with the dialog is posted to
 * the fragment handler.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class SortDialogClickListener implements DialogInterface.OnClickListener{
	
	MailListFragment owner = null;

	SortDialogClickListener(MailListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// sortDialogOnClickListener
		int mDialogItemPosition = which;
		
		int sortBy = owner.listState.getSortByPosition(owner.mailbox, mDialogItemPosition);
		
		owner.account.setSortBy(sortBy);
		owner.account.save();
		
		// Integer division: a sortBy of 5 or 4 both give a sort of 2.
		int sort = sortBy/2;
		owner.logSortChange(sort, sortBy);
		owner.notifySortChange(sortBy, owner.listState);
		//Close dialog delay
		owner.handler.obtainMessage(6, dialog).sendToTarget();
	}
};
