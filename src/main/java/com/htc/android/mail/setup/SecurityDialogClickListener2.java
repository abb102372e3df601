/*
 * Applies a choice from the security dialog: it puts the chosen label on the button, closes the
 * dialog and sets the port field according to the chosen index.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;

class SecurityDialogClickListener2 implements DialogInterface.OnClickListener {
    SecurityDialogClickListener2(OutgoingSettingsScreen screen) {
        owner = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.securityButton.setText(EcAccountUtil.securityNames[which]);
        dialog.dismiss();
        // Indexes 1 and 2 share DEFAULT_PORTS[1], and 3 and 4 share DEFAULT_PORTS[2]; any other
        // index gets 25. These entries may hold a provider port written by loadServerSettings.
        switch(which) {
            case 0:
                if (OutgoingSettingsScreen.DEBUG) {
                    Logger.debug("EcNewAccountOutgoingUI", "providerStrUI = " + owner.settings.getProvider());
                }
                // For index 0, one specific provider string gets 587 instead of DEFAULT_PORTS[0].
                if(owner.settings.getProvider().equals("Mac")) {
                    owner.outboundPort.setText(String.valueOf(587));
                } else {
                    owner.outboundPort.setText(OutgoingSettingsScreen.DEFAULT_PORTS[0]);
                }
                break;
            case 1:
            case 2:
                owner.outboundPort.setText(OutgoingSettingsScreen.DEFAULT_PORTS[1]);
                break;
            case 3:
            case 4:
                owner.outboundPort.setText(OutgoingSettingsScreen.DEFAULT_PORTS[2]);
                break;
            default:
                owner.outboundPort.setText(String.valueOf(25));
                break;

        }
    }

    final OutgoingSettingsScreen owner;
}
