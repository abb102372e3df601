/*
 * Handles the back key on the waiting dialog by dropping a queued load request, dismissing the
 * viewer's dialogs and finishing the viewer. Only the back key is consumed.
 */
package com.htc.android.mail.mimemessage;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.htc.android.mail.util.DialogUtil;

class BackKeyListener implements DialogInterface.OnKeyListener {
	final MimeViewer viewer;

	BackKeyListener(MimeViewer that) {
		this.viewer = that;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			viewer.uiHandler.removeMessages(100);
			DialogUtil.dismissDialogs(viewer.getFragmentManager());
			viewer.finish();
			result = true;
		}

		return result;
	}
}
