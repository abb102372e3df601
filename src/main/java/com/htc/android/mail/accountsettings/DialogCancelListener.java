/*
 * Cancel button of the folder-sync dialog. It discards the checked-state changes collected in the
 * owning fragment's pendingMailboxChanges and dismisses the fragment's dialogs, so no mailbox is
 * updated.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class DialogCancelListener implements DialogInterface.OnClickListener 
{
	final FolderSyncDialogFactory mOwner;
	
	DialogCancelListener(FolderSyncDialogFactory owner)
	{
		mOwner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		mOwner.mOwner.pendingMailboxChanges.clear();
		DialogUtil.dismissDialogs(mOwner.mOwner.getFragmentManager());
	}
}
