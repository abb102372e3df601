/*
 * Click listener that passes the click to the owning activity's save method.
 */
package com.htc.android.mail.setup;

import android.view.View;

class IncomingCancelClickListener implements View.OnClickListener {
    final EcEditAccountIncoming activity;

    IncomingCancelClickListener(EcEditAccountIncoming activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.save();
    }
}
