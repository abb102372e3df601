/*
 * Handles the confirm button of a dialog on the add-account screen. It shows a dialog fragment
 * through DialogUtil, builds a JSON endpoint request from the screen's email, password and
 * endpoint ids, and starts the screen's PostEndpointTask with it.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class AddAccountClickListener implements DialogInterface.OnClickListener {
	
	HuxAddAccount account = null;
	
    AddAccountClickListener(HuxAddAccount account) {
        this.account = account;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
    	DialogUtil.showDialogFragment(account.getFragmentManager(), 1021, null, account.dialogCallback, false);
        String jsonString = HUXUTIL.buildEndpointRequest(account.email, account.password, account.endpointId, account.userEndpointId, false);
        // The first task argument is an empty string; the JSON body goes in the second.
        account.new PostEndpointTask().execute("", jsonString);
    }
}
