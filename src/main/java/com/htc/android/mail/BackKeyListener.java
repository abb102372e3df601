/*
 * Dialog key handler that tells the compose activity to exit when the back key arrives.
 */
package com.htc.android.mail;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final ComposeActivity activity;

    BackKeyListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode)
            activity.backKeyExit();

        // Returning false leaves the event unconsumed, so the dialog still does its own back-key
        // handling.
        return false;
    }

}
