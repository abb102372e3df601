/*
 * When the username field gains focus while empty, fills it with the part of the account's stored
 * email address before the first "@", so "ann@host" gives "ann". It reads host.account, not the
 * email field, and leaves a non-empty field or an address without "@" alone.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.EditText;

class UsernameFocusFillListener implements View.OnFocusChangeListener {

    final EcNewAccountIncomingScreen host;

    UsernameFocusFillListener(EcNewAccountIncomingScreen host) {
        this.host = host;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            EditText et = (EditText) v;
            if (et.getText().toString().length() <= 0) {
                String email = host.account.getEmailAddress();
                if (email.contains("@")) {
                    String username = email.substring(0, email.indexOf("@"));
                    ((EditText) v).setText(username);
                }
            }
        }
    }
}
