/*
 * Enables and makes focusable the Next footer button of an OutgoingSettingsScreen only when the
 * server, username, password and port fields all hold text, and disables it otherwise;
 * updateNextButton posts it to the UI thread.
 */
package com.htc.android.mail.setup;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class NextButtonUpdater implements Runnable {
    NextButtonUpdater(OutgoingSettingsScreen screen) {
        owner = screen;
    }

    @Override
    public void run() {
        // Once the activity is gone or finishing, the run stops before touching any view.
        if (owner.activity==null || owner.activity.isFinishing() || owner.activity.isDestroyed()) {
            if (MailSettings.debugLog) {
                Logger.debug("EcNewAccountOutgoingUI", "activity is finishing");
            }
            return;
        }

        String outServer = owner.outboundServer.getText().toString().trim();
        // Unlike the other three fields, the username is not trimmed, so a username of only spaces
        // counts as filled.
        String outUser = owner.outUsername.getText().toString();
        String outPass = owner.outPassword.getText().toString().trim();
        String outPort = owner.outboundPort.getText().toString().trim();
        if(outServer == null || outServer.length() <= 0 || outUser == null || outUser.length() <= 0 || outPass == null || outPass.length() <= 0 || outPort == null || outPort.length() <= 0) {
            owner.nextButton.setEnabled(false);
            owner.nextButton.setFocusable(false);
        } else {
            owner.nextButton.setEnabled(true);
            owner.nextButton.setFocusable(true);
        }
    }

    final OutgoingSettingsScreen owner;
}
