/*
 * Handles a pick in the protocol dialog. It dismisses the dialog, shows the chosen protocol name,
 * then starts a ProtocolChangeTask with the email domain and the protocol index, so the host's
 * server, security and port fields are refilled for that protocol.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

class ProtocolDialogClickListener implements DialogInterface.OnClickListener {

    final EcNewAccountIncomingScreen host;

    ProtocolDialogClickListener(EcNewAccountIncomingScreen host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        host.protocolButton.setText(EcAccountUtil.protocolNames[which]);

        int protocolIndex = EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, host.protocolButton.getText().toString());
        String email = host.emailInput.getText().toString().trim();
        String domain = EcAccountUtil.getEmailDomain(email);
        host.protocolChangeTask = host.new ProtocolChangeTask(host.handler, host.activity);
        host.protocolChangeTask.execute(new String[] { domain, String.valueOf(protocolIndex) });
    }
}
