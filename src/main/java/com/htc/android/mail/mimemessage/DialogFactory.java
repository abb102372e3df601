/*
 * Builds the viewer's two dialogs when the dialog fragment helper asks for them. The first is an
 * indeterminate, cancelable progress dialog shown while a message loads; the second is a
 * non-cancelable error dialog whose OK button closes the viewer. Any other id yields null.
 */
package com.htc.android.mail.mimemessage;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.popup.widget.HtcAlertDialog;

class DialogFactory implements DialogUtil.AppDialogFragment.DialogHook {
	final static int DIALOG_ID_WAITING = 100;
	final static int DIALOG_ID_ERROR = 101;

	final MimeViewer viewer;

	DialogFactory(MimeViewer that) {
		this.viewer = that;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog createDialog(int id, Bundle args) {
		int resId;
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_WAITING:
			HtcProgressDialog waitingDialog = new HtcProgressDialog(viewer);
			dialog = waitingDialog;
			waitingDialog.setMessage(viewer.getString(R.string.progress_load_mails));
			waitingDialog.setIndeterminate(true);
			waitingDialog.setCancelable(true);
			// Routing keys to BackKeyListener means pressing back also removes a queued load
			// request and finishes the viewer, not just the dialog.
			waitingDialog.setOnKeyListener(viewer.backKeyListener);
			break;
		case DIALOG_ID_ERROR:
			resId = R.string.message_not_support;
			// With cancelable off, the OK button is the way out, and its listener finishes the
			// viewer.
			dialog = new HtcAlertDialog.Builder(viewer)
					.setTitle(viewer.getText(resId))
					.setMessage(viewer.getString(R.string.unable_open_message))
					.setPositiveButton(R.string.ok_button, new DialogOkListener(this))
					.setCancelable(false).create();
			break;
		}
		return dialog;
	}

	@Override
	public void customizeDialog(int dialogId, Dialog dialog, Bundle bundle) {

		// Nothing is changed before display; the hook only logs the id when debug logging is on.
		if (MailSettings.debugLog)
			Logger.debug("MimeViewer", "onPrepareDialog>" + dialogId);
	}
}
