/*
 * Creates dialogs for the setup activity. Id 1021 with arg.dialog.id 1 or 2 yields an
 * AutoDiscoverDialog of type AUTO_DISCOVER or TEST_SERVER that ignores touches outside it. Every
 * other case goes to DialogUtil.createHtcAlertDialog.
 */
package com.htc.android.mail.easclient;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.util.DialogUtil;

class ServerDialogProvider implements DialogUtil.AppDialogFragment.DialogHook {
	final AbstractExchangeSetupActivity activity;

	ServerDialogProvider(final AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog createDialog(int dialogId, Bundle args) {
		switch (dialogId) {
		case 1021:
			// getInt returns 0 when the key is absent, so 1021 without that key also gets the
			// generic dialog.
			int argDialogId = args.getInt("arg.dialog.id");
			if (argDialogId == 1) {
				AutoDiscoverDialog autoDiscoverDialog = new AutoDiscoverDialog(activity);
				autoDiscoverDialog.setDialogType(AutoDiscoverDialog.DialogType.AUTO_DISCOVER);
				autoDiscoverDialog.setCanceledOnTouchOutside(false);
				return autoDiscoverDialog;
			} else if (argDialogId == 2) {
				AutoDiscoverDialog autoDiscoverDialog = new AutoDiscoverDialog(activity);
				autoDiscoverDialog.setDialogType(AutoDiscoverDialog.DialogType.TEST_SERVER);
				autoDiscoverDialog.setCanceledOnTouchOutside(false);
				return autoDiscoverDialog;
			}
			// any other id falls through to the generic dialog
		default:
			return DialogUtil.createHtcAlertDialog(activity, dialogId, args);
		}
	}

	@Override
	public void customizeDialog(int dialogId, Dialog dialog, Bundle args) {
	}
}
