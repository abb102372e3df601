/*
 * Click listener that passes the click to the owning activity's onBack method.
 */
package com.htc.android.mail.setup;

import android.view.View;

class IncomingSaveClickListener2 implements View.OnClickListener {
    final EcEditAccountIncoming activity;

    IncomingSaveClickListener2(EcEditAccountIncoming activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.onBack();
    }
}
