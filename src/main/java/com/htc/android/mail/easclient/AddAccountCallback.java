package com.htc.android.mail.easclient;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.util.DialogUtil;

/**
 * Builds the dialogs of the account name screen: 1021 is the progress dialog shown while the
 * account is created, which cannot be cancelled; other ids are alerts built from the bundle.
 */
class AddAccountCallback implements DialogUtil.AppDialogFragment.DialogHook {
	final AccountNameSetting setting;

	AddAccountCallback(final AccountNameSetting setting) {
		this.setting = setting;
	}

	@Override
	public Dialog createDialog(int dialogId, Bundle args) {
		// 1021 is the account-creation progress dialog; every other id falls through to an alert
		// built from args.
		if (dialogId == 1021) {
			AutoDiscoverDialog progress = new AutoDiscoverDialog(setting);
			progress.setDialogType(AutoDiscoverDialog.DialogType.CREATE_ACCOUNT);
			// Back and touches outside don't close it, and the search key gets the blocking
			// listener.
			progress.setCancelEnabled(false);
			return progress;
		}
		return DialogUtil.createHtcAlertDialog(setting, dialogId, args);
	}

	/**
	 * Nothing is changed after the dialog is created.
	 */
	@Override
	public void customizeDialog(int dialogId, Dialog dialog, Bundle args) {
	}
}
