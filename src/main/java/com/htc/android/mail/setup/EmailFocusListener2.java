/*
 * Focus listener for the editor's email field; when the field gains focus it casts the view to
 * EditText and does nothing more.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.EditText;

class EmailFocusListener2 implements View.OnFocusChangeListener {
    final IncomingAccountEditor editor;

    EmailFocusListener2(IncomingAccountEditor editor) {
        this.editor = editor;
    }

    public void onFocusChange(View view, boolean b) {
        if (b) {
            EditText emailView = (EditText) view;
        }
    }
}
