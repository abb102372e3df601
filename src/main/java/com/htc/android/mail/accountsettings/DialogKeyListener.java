/*
 * Back key on the folder-sync dialog discards pending mailbox changes and dismisses the dialogs,
 * exactly as Cancel does. It returns true to consume Back; every other key returns false so normal
 * handling continues.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.htc.android.mail.util.DialogUtil;

class DialogKeyListener implements DialogInterface.OnKeyListener
{
	final FolderSyncDialogFactory mOwner;
	
	DialogKeyListener(FolderSyncDialogFactory owner)
	{
		mOwner = owner;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
		{
			mOwner.mOwner.pendingMailboxChanges.clear();
			DialogUtil.dismissDialogs(mOwner.mOwner.getFragmentManager());
			return true;
		}
		return false;
	}
}
