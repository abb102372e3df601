/*
 * Click handler that calls onBack on its EcNewAccountIncoming host for whichever view it is
 * attached to.
 */
package com.htc.android.mail.setup;

import android.view.View;

class IncomingNextClickListener implements View.OnClickListener {

    final EcNewAccountIncoming host;

    IncomingNextClickListener(EcNewAccountIncoming host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.onBack();
    }

}
