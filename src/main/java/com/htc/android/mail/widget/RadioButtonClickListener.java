/*
 * Handles clicks on the control area of a RadioButtonListPreference. It logs the radio button's
 * state when debug logging is on, then reports the preference's stored checked value to its
 * ItemCheckListener.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.RadioButton;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class RadioButtonClickListener implements View.OnClickListener {
	final RadioButtonListPreference owner;
	final RadioButton button;

	RadioButtonClickListener(RadioButtonListPreference context, RadioButton btn) {
		owner = context;
		button = btn;
	}

	@Override
	public void onClick(View v) {
		if (MailSettings.debugLog) {
			Logger.debug("MailRadioButtonListPreference", "RadioButton area onClick: " + button.isChecked());
		}
		if (owner.itemCheckListener != null) {
			// Passes the stored checked flag, not the button's state. Neither value is changed
			// here.
			owner.itemCheckListener.onItemChecked(owner, owner.checked);
		}
	}
}
