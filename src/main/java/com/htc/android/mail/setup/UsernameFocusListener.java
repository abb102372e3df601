/*
 * Focus listener for the username field; it tests whether the field gained focus while holding
 * text and takes no action either way.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.EditText;

class UsernameFocusListener implements View.OnFocusChangeListener {
    final IncomingAccountEditor editor;

    UsernameFocusListener(IncomingAccountEditor editor) {
        this.editor = editor;
    }

    public void onFocusChange(View view, boolean b) {
        if ((b) && ((((EditText) view).getText().toString()).length() > 0)) {
        }
    }
}
