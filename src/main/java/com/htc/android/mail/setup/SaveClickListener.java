/*
 * Click listener that calls goBack on its EcNewAccountSaveSettings owner, whichever view was
 * clicked.
 */
package com.htc.android.mail.setup;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    SaveClickListener(EcNewAccountSaveSettings account) {
        owner = account;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }

    final EcNewAccountSaveSettings owner;
}
