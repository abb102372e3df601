/*
 * When the field gains focus, moves the cursor of the focused text field to position 0; losing
 * focus does nothing.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.EditText;

class EmailFocusSelectListener implements View.OnFocusChangeListener {

    final EcNewAccountIncomingScreen host;

    EmailFocusSelectListener(EcNewAccountIncomingScreen host) {
        this.host = host;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            EditText et = (EditText) v;
            et.setSelection(0);
        }

    }
}
