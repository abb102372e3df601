/*
 * Restore button of the password dialog. It stores the typed password HTML-encoded on the owner,
 * hides the keyboard and shows the wait spinner. It then starts PostTokenTask with a token request
 * built from the owner's endpoint ids, email, password and terms.
 */
package com.htc.android.mail.huxservice;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class SubmitPasswordListener implements DialogInterface.OnClickListener {
    final HuxSetAccountBase owner;
    SubmitPasswordListener(HuxSetAccountBase owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // htmlEncode escapes markup characters, e.g. a&b<c becomes a&amp;b&lt;c, and the token
        // request is built from this encoded form.
        owner.password = TextUtils.htmlEncode(((EditText)owner.formViews.restoreView.findViewById(R.id.reset_pwd)).getText().toString());
        InputMethodManager imm = (InputMethodManager)owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)owner.formViews.restoreView.findViewById(R.id.reset_pwd)).getWindowToken(),0);
        DialogUtil.dismissDialogs(owner.getFragmentManager());
        DialogUtil.showDialogFragment(owner.getFragmentManager(),
            1021, null, owner.dialogCallback, false);
        String request_token = HUXUTIL.buildGetTokenRequest(owner.endpointId, owner.email, owner.password, owner.userEndpointId, owner.terms);
        owner.new PostTokenTask().execute("", request_token);
    }
}
