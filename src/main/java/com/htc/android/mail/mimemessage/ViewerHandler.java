/*
 * Created on the activity's main thread, it handles the viewer's two requests there. Message 100
 * starts MessageLoader on a new thread. Message 101 replaces any open dialog with the error dialog
 * unless the viewer is finishing.
 */
package com.htc.android.mail.mimemessage;

import android.os.Handler;
import android.os.Message;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class ViewerHandler extends Handler {
	final MimeViewer viewer;

	ViewerHandler(MimeViewer that) {
		this.viewer = that;
	}

	@Override
	public void handleMessage(Message msg) {
		if (MailSettings.debugLog)
			Logger.debug("MimeViewer", "handleMessage>" + msg.what);

		switch (msg.what) {
		case 100:
			new Thread(new MessageLoader(this)).start();
			break;
		case 101:
			if (!viewer.isFinishing()) {
				DialogUtil.dismissDialogs(viewer.getFragmentManager());
				DialogUtil.showDialogFragment(viewer.getFragmentManager(),
						DialogFactory.DIALOG_ID_ERROR, null,
						viewer.dialogCallbacks);
			}
			break;
		}

	}
}
