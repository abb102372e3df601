/*
 * Dialog hook for the provider list screen: createDialog maps an id to a new dialog built on that
 * screen, and customizeDialog only logs the id when debugging. Ids 4 and 3 build a j from a wait
 * or syncing string and set it not cancelable. Id 2 takes its dialog from builder.b() after
 * passing warning text, the account-exists text and an OK label with a null listener. Any other id
 * yields null.
 */
package com.htc.android.mail;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.cc.app.j;

class ProviderDialogFactory implements DialogUtil.AppDialogFragment.DialogHook {

final ProviderListScreen screen;

    ProviderDialogFactory(ProviderListScreen providerlistscreen) {
        super();
        screen = providerlistscreen;
    }

    @Override
    public Dialog createDialog(int i, Bundle bundle) {
        j progressDialog = null;
        com.htc.lib1.cc.widget.ac alertDialog = null;
        // Each id sets at most one of the two locals, so the null check below returns whichever
        // was built. An unknown id leaves both null, and null is returned.
        switch (i){
        default:
        	break;
        	case 4:
                progressDialog = new j(screen);
                progressDialog.a(screen.getString(R.string.wait_progressing));
                progressDialog.b(true);
                progressDialog.setCancelable(false);
        		break;
        	case 3:
                progressDialog = new j(screen);
                progressDialog.a(screen.getString(R.string.syncing_account_text));
                progressDialog.setCancelable(false);
        		break;
        	case 2:
                com.htc.lib1.cc.widget.ac.a_2 builder = new com.htc.lib1.cc.widget.ac.a_2(screen);
                builder.a(screen.getText(R.string.common_st_warning));
                builder.b(screen.getString(R.string.china_139_account_exist));
                builder.a(R.string.ok_button, null);
                builder.a(true);
                alertDialog = builder.b();
        		break;
         }
        
        if(progressDialog != null) {
        	return progressDialog;
        }else{
        	return alertDialog;
        }
    }

    @Override
    public void customizeDialog(int i, Dialog dialog, Bundle bundle) {
        if (DebugFlags.debugLog) {
            Logger.log("ProviderListScreen", (new StringBuilder()).append("onPrepareDialog>").append(i).toString());
        }
    }

}
