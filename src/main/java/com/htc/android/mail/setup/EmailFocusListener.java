/*
 * When the email field loses focus, appends the setup's default domain to an address that lacks
 * one, rewriting the field through AccountSetupScreen.completeAddress.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.EditText;

class EmailFocusListener implements View.OnFocusChangeListener {
	final AccountSetupScreen owner;
	EmailFocusListener(AccountSetupScreen w) {
		owner = w;
	}
	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus) {
			final EditText emailEdit = (EditText)v;
			String email = emailEdit.getText().toString();
			AccountSetupScreen.completeAddress(emailEdit,email, owner.setupInfo.getDomain());
		}
	}
}
