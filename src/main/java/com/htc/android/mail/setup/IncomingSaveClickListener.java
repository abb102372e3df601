/*
 * Click handler that asks its EcNewAccountIncoming host to run checkAccount each time the attached
 * view is clicked.
 */
package com.htc.android.mail.setup;

import android.view.View;

class IncomingSaveClickListener implements View.OnClickListener {

    final EcNewAccountIncoming host;

    IncomingSaveClickListener(EcNewAccountIncoming host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.checkAccount();
    }
}
