/*
 * Click listener that calls verifyAndContinue on its EcNewAccountOutgoing owner, whichever view
 * was clicked.
 */
package com.htc.android.mail.setup;

import android.view.View;

class OutgoingPrevClickListener implements View.OnClickListener {

    OutgoingPrevClickListener(EcNewAccountOutgoing account) {
        owner = account;
    }

    @Override
    public void onClick(View v) {
        owner.verifyAndContinue();
    }

    final EcNewAccountOutgoing owner;
}
