/*
 * Handles the confirm button on the new-account screen. After showing a dialog fragment, it either
 * fetches verify-device info when no endpoint is known yet (negative endpointId), or builds a
 * get-token JSON request from the screen's credentials, endpoint ids and terms and posts it.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class NewAccountClickListener implements DialogInterface.OnClickListener {
	
	HuxNewAccount account = null;
	
    NewAccountClickListener(HuxNewAccount account) {
        this.account = account;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	DialogUtil.showDialogFragment(account.getFragmentManager(), 1021, null, account.dialogCallback, false);
        if(account.endpointId<0) {
           account.new GetVerifyDeviceInfoTask().execute("POST/snc/user/authTwo/getToken");     
    	}else {
          String jsonString = HUXUTIL.buildGetTokenRequest(account.endpointId, account.email, account.password, account.userEndpointId, account.terms);
          // As with the endpoint post, the first task argument is empty and the JSON body goes
          // second.
          account.new PostTokenTask().execute("", jsonString);
    	}
    }
}
