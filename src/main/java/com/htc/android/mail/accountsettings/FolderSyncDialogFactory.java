/*
 * Dialog hook for ReceiveSendSettingFragment. Id 1008 builds a multi-choice list of the account's
 * default mailboxes with their current checked states. Taps go to MailboxChoiceListener, which
 * records them in the owner's pendingMailboxChanges, and the OK, Cancel and Back handlers apply or
 * discard that map. Every other id is passed to DialogUtil.createHtcAlertDialog.
 */
package com.htc.android.mail.accountsettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class FolderSyncDialogFactory implements DialogUtil.AppDialogFragment.DialogHook
{
	final ReceiveSendSettingFragment mOwner;
	
	FolderSyncDialogFactory(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}
	
	@Override
	public Dialog createDialog(int id, Bundle args) {
		// No dialog is built for any id when the account is null or its delete flag is 1.
		if (mOwner.account == null || mOwner.account.getDeleteFlag() == 1) {
			return null;
		}

		Dialog dialog = null;
		switch (id) {

			case 1008:
				Mailboxs mailboxes = mOwner.account.getMailboxsDefault();
				// When getMailboxsDefault returns null, id 1008 yields a null dialog.
				if (mailboxes != null) {
					// The ContextThemeWrapper applies R.style.Preference to this dialog.
					dialog = new AlertDialog.Builder(new ContextThemeWrapper(mOwner.getActivity(), R.style.Preference))
							.setTitle(R.string.account_detail_folder_to_sync_dialog_title)
							.setMultiChoiceItems(mailboxes.getNames(), mailboxes.getCheckedStates(),
							new MailboxChoiceListener(this,  mailboxes))
							.setPositiveButton(R.string.ok_button, new DialogOkListener(this))
							.setNegativeButton(R.string.cancel_string, new DialogCancelListener(this))
							.setOnKeyListener(new DialogKeyListener(this)).create();
				}
				break;
			default:
				dialog = DialogUtil.createHtcAlertDialog(
						mOwner.getActivity(),
						id,
						args);
				break;
		}
		return dialog;
	}

	@Override
	public void customizeDialog(int id, Dialog dialog, Bundle args) 
	{
		// Only logs the id; no dialog is changed.
		if (MailSettings.debugLog) Logger.log(mOwner.logTag, "onPrepareDialog>" + id);
	}
}
