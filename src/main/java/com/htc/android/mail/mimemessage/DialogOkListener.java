/*
 * Closes the viewer when OK is pressed on the error dialog, dismissing its dialog fragments before
 * finishing.
 */
package com.htc.android.mail.mimemessage;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class DialogOkListener implements DialogInterface.OnClickListener {
	final DialogFactory dialogFactory;

	DialogOkListener(DialogFactory that) {
		this.dialogFactory = that;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DialogUtil
				.dismissDialogs(dialogFactory.viewer.getFragmentManager());
		dialogFactory.viewer.finish();
	}
}
