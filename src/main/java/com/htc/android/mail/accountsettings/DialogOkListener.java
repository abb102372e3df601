/*
 * OK button of the folder-sync dialog. It applies each pending mailbox checked state to the
 * account, notifies content observers, cancels running syncs on a new thread, refreshes the folder
 * summary, clears the pending map and dismisses the dialogs.
 */
package com.htc.android.mail.accountsettings;

import android.content.ContentResolver;
import android.content.DialogInterface;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.util.DialogUtil;

import java.util.Iterator;

class DialogOkListener implements DialogInterface.OnClickListener 
{
	final FolderSyncDialogFactory mOwner;
	
	DialogOkListener(FolderSyncDialogFactory owner)
	{
		mOwner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// With no pending changes, nothing is written and no sync is cancelled; only the summary
		// refresh, clear and dismissal run.
		if (mOwner.mOwner.pendingMailboxChanges.size() > 0) 
		{
			Long mailboxId = Long.valueOf(-1);
			Iterator<Long> listKeys = mOwner.mOwner.pendingMailboxChanges.keySet().iterator();
			while (listKeys.hasNext()) 
			{
				mailboxId = listKeys.next();
				mOwner.mOwner.account.setMailboxChecked(mailboxId.longValue(),
						mOwner.mOwner.pendingMailboxChanges.get(mailboxId).booleanValue());
			}

			ContentResolver cr = mOwner.mOwner.context.getContentResolver();
			// Two notifications go out: one built from this account's id and one built with
			// Long.MAX_VALUE as the account id, both with the same second argument.
			cr.notifyChange(MailUtils.buildNotifyUri(mOwner.mOwner.account.getAccountId(), 9223372036854775802L), null, false);
			cr.notifyChange(MailUtils.buildNotifyUri(Long.MAX_VALUE, 9223372036854775802L), null, false);

			// cancel running sync operations on a background thread
			new Thread(new SyncRunnable(this)).start();
		}

		// When folderToSyncPref is null, the summary step is skipped.
		if (mOwner.mOwner.folderToSyncPref != null) {
			mOwner.mOwner.folderToSyncPref.setSummary(mOwner.mOwner.getMailboxSummary());
		}
		// Cleared after applying, so the next opening of the dialog starts with an empty map.
		mOwner.mOwner.pendingMailboxChanges.clear();
		DialogUtil.dismissDialogs(mOwner.mOwner.getFragmentManager());
	}
}
