/*
 * Dialog button listener that, for any button, starts a new AccountSyncTask of the provider list
 * screen with an empty parameter array. Each click therefore runs its own task.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ProviderSyncClickListener implements android.content.DialogInterface.OnClickListener {

final ProviderListScreen screen;

    ProviderSyncClickListener(ProviderListScreen providerlistscreen) {
        super();
        screen = providerlistscreen;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        ProviderListScreen owner = screen;
        Void params[] = new Void[0];
        (owner. new AccountSyncTask(owner)).execute(params);
    }

}
