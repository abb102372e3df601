/*
 * Click listener for the setup screen's back control: it logs the press when debug logging is on,
 * then asks the owner's activity to go back one screen.
 */
package com.htc.android.mail.setup;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class BackUpClickListener implements View.OnClickListener {
    final AccountSetupScreen owner;

    BackUpClickListener(AccountSetupScreen owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        if (DebugFlags.debugLog) {
            Logger.debug("EcNewAccountSetupUI", "press BackUp>");
        }
        owner.activity.backScreen();
    }
}
