/*
 * Makes a tap on the whole item toggle externalReplyCheckBox, and checking it also focuses the
 * external message field. setChecked notifies the box's own change listener, if one is set.
 */
package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnClickListener;

import com.htc.android.mail.eassvc.util.EasLog;

class ReplyExternalItemClickListener implements OnClickListener {
	final OutOfOffice office;

	ReplyExternalItemClickListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onClick(View v) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", office.accountId, "mReplyExternalListitemListener");
		if (office.externalReplyCheckBox.isChecked())
			office.externalReplyCheckBox.setChecked(false);
		else
		{
			office.externalReplyCheckBox.setChecked(true);
			office.externalMessageEdit.requestFocus();
		}
	}
}
