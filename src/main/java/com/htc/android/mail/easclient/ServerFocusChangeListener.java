/*
 * When the address field loses focus, trims surrounding whitespace from emailAddrField and then
 * completes the address with a domain. For the WindowsLive account type the domain is
 * serviceButton's text; otherwise it is the intent's _domain extra. With neither, nothing is
 * completed.
 */
package com.htc.android.mail.easclient;

import android.content.Intent;
import android.view.View;
import android.view.View.OnFocusChangeListener;

import com.htc.android.mail.setup.AccountSetupScreen;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;

class ServerFocusChangeListener implements OnFocusChangeListener {
	final ExchangeSvrSetting setting;

    ServerFocusChangeListener(final ExchangeSvrSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
        	final String emailAddrString = setting.emailAddrField.getText().toString().trim();
            // setText runs only when trimming changed something, which avoids a needless rewrite
            // and its text-change callbacks.
            if (! emailAddrString.equals(setting.emailAddrField.getText().toString())) {
                setting.emailAddrField.setText(emailAddrString);
            }
            // The cast requires this listener to be attached to an HtcAutoCompleteTextView.
            HtcAutoCompleteTextView scrolledEditTextView = (HtcAutoCompleteTextView)v;

            // apply the domain from the selected service or from the intent
            Intent i = setting.getIntent();
            if ("WindowsLive".equals(setting.accountType)) {
                if(setting.serviceButton != null) {
					AccountSetupScreen.completeAddress(
							scrolledEditTextView, emailAddrString,
							setting.serviceButton.getText().toString());
                }
			}
            else if (i != null && i.getStringExtra("_domain") != null) {
				AccountSetupScreen.completeAddress(scrolledEditTextView, emailAddrString,
						i.getStringExtra("_domain"));
			}
        }
	}
}
