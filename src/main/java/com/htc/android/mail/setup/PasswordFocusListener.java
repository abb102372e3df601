/*
 * When the password field gains focus, checks the typed address. If an account with that address
 * already exists, it only logs and stops; otherwise a domain containing "gmail" in any case, such
 * as "Mail.GMAIL.com", starts OAuth authentication from the setup activity with request code 3009.
 */
package com.htc.android.mail.setup;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class PasswordFocusListener implements View.OnFocusChangeListener {
	final AccountSetupScreen owner;
	PasswordFocusListener(AccountSetupScreen wiz) {
		owner = wiz;
	}
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
			String email = owner.emailEdit.getText().toString();
			/*
			 * Skip duplicate accounts; a Gmail domain starts OAuth
			 * authentication.
			 */
			if (EcAccountUtil.hasDuplicateAccount(owner.appContext, email)) {
				if(DebugFlags.debugLog) Logger.log("EcNewAccountSetupUI",
					"An account with this email address already exists.");
							return;
			}
			String domain = EcAccountUtil.getEmailDomain(email);
			if (domain != null)
				domain = domain.toLowerCase();
			if (domain != null
					&& domain.contains("Gmail"
							.toLowerCase())) {
				EcAccountUtil.startOAuthAuthentication(
						owner.activity, email, "Gmail",
						3009);
			}
		}
	}
}
