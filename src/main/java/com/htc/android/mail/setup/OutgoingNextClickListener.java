/*
 * Click listener that calls goBack on its EcNewAccountOutgoing owner, whichever view was clicked.
 */
package com.htc.android.mail.setup;

import android.view.View;

class OutgoingNextClickListener implements View.OnClickListener {

    OutgoingNextClickListener(EcNewAccountOutgoing account) {
        owner = account;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }

    final EcNewAccountOutgoing owner;
}
