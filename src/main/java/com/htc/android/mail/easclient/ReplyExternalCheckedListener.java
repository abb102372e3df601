/*
 * On each check change, enables save and cancel and shows the external-reply section, even when
 * unchecked. Focus moves to the external message field only when the box is checked.
 */
package com.htc.android.mail.easclient;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.htc.android.mail.eassvc.util.EasLog;

class ReplyExternalCheckedListener implements OnCheckedChangeListener {
	final OutOfOffice office;

	ReplyExternalCheckedListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (office.logEnabled)
			EasLog.debug("OutOfOffice", "mReplyExternalListener: " + isChecked);
		office.setButtonEnabled(office.saveButton, true);
		office.setButtonEnabled(office.cancelButton, true);
		// Visibility is set to true in both states, so unchecking leaves the section visible.
		office.setExternalReplyVisible(true);
		if (isChecked)
			office.externalMessageEdit.requestFocus();
	}
}
