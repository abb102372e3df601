/*
 * Handles the confirm answer of the delete-account dialog shown by DeleteAccountClickListener.
 * Protocol 6 accounts first ask the server through MailSettingsFragment.DeleteAccountTask, and
 * that task's result decides whether local deletion follows. Other accounts go straight to
 * disablePreferences.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.util.DialogUtil;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	ConfirmDeleteListener(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Repeated taps while a deletion is running are ignored, and the dialog stays open.
		if (fragment.isDeleting) {
			return;
		}

		dialog.dismiss();

		if (fragment.account.getProtocol() == 6) {
			// Shows the non-cancelable progress dialog 11 while the background request runs.
			DialogUtil.showDialogFragment(fragment.getFragmentManager(), 11, null, fragment.dialogListener, false);

			final Account account = AccountPool.AccountPoolInstance.getAccountById(fragment.context, fragment.accountId);
			// If the account lookup fails, only a debug log is written and deletion does not
			// start.
			if (account != null) {
				String email = account.getEmailAddress();
				fragment.new DeleteAccountTask().execute(email);
			} else {
				if(DebugFlags.debugLog) {
				Log.v(fragment.logTag, ">>>confirmDelAccountEvent: Account is null");
				}
			}
		} else {
			fragment.disablePreferences();
		}
	}

}
