/*
 * Creates and prepares the dialogs that MailSettingsFragment shows through DialogUtil, chosen by
 * dialog id. Id 11 is a non-cancelable AutoDiscoverDialog set to the delete-account type and used
 * as the progress dialog during deletion. Id 13 reports a failed deletion, and customizeDialog
 * fills in its text from the error fields that DeleteAccountTask stores before showing it.
 */
package com.htc.android.mail.accountsettings;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.Logger;
import com.htc.android.mail.easclient.AutoDiscoverDialog;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.popup.widget.ac;

class DialogCallbackImpl implements DialogUtil.AppDialogFragment.DialogHook {

	DialogCallbackImpl(MailSettingsFragment fragment) {
		this.fragment = fragment;
	}

	final MailSettingsFragment fragment;

	@Override
	public Dialog createDialog(int dialogId, Bundle args) {

		ac alert = null;
		switch (dialogId) {
			case 13:
				{

                    // The object returned by this chain of calls on the string resources becomes
                    // the dialog for id 13.
                    alert = new ac.a_2(fragment.getActivity())
                    .a(R.string.common_st_warning)
                    .b(R.string.delete_account_failed_text)
                    .a(R.string.ok_button, null)
                    .b();
				}
				break;
			case 11:
				{
					AutoDiscoverDialog aDialog = new AutoDiscoverDialog(fragment.getActivity());
					alert = aDialog;

					aDialog.setCancelEnabled(false);
					aDialog.setDialogType(AutoDiscoverDialog.DialogType.DELETE_ACCOUNT);

					// Returns here, so case 11 never reaches the shared return below.
					return aDialog;
				}
			default:
				break;
		}

		// Any id other than 11 or 13 returns null.
		return alert;
	}

	@Override
	public void customizeDialog(int dialogId, Dialog dialog, Bundle args) {
		if (DebugFlags.debugLog) {
			Logger.log(fragment.logTag, "onPrepareDialog()");
		}

		switch (dialogId) {
            case 13:
				{
                    final ac alert2 = (ac) dialog;
                    // A negative errorCode shows only the message. Otherwise code, subcode and
                    // message are joined, so code 500, subcode 2 and message "x" give "500 2:x".
                    final String errStr = fragment.errorCode < 0 ? fragment.errorMessage : (fragment.errorCode + " " + fragment.errorSubcode + ":" + fragment.errorMessage);
                    alert2.a(errStr);
				}
				break;
		}
	}

}
