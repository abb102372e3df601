/*
 * Decline button of the password restore dialog. It hides the soft keyboard using the window token
 * of the dialog's password field, reaching the activity through DialogCallbacks; the dialog itself
 * closes as usual.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.htc.android.mail.R;

class HideKeyboardListener implements DialogInterface.OnClickListener {
    final DialogCallbacks owner;
    HideKeyboardListener(DialogCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager)owner.owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)owner.owner.formViews.restoreView.findViewById(R.id.reset_pwd)).getWindowToken(),0);
    }
}
