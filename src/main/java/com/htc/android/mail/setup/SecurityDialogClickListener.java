/*
 * Applies a choice from the security dialog: the button shows the chosen security name, and the
 * port field is reset to a value that depends on the choice and on whether the protocol index is
 * 2.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

class SecurityDialogClickListener implements DialogInterface.OnClickListener {

    final EcNewAccountIncomingScreen host;

    SecurityDialogClickListener(EcNewAccountIncomingScreen host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        host.securityButton.setText(EcAccountUtil.securityNames[which]);
        int protocolIndex = EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, host.protocolButton.getText().toString());
        // Choices 0, 3 and 4 give 110, or 143 when the protocol index is 2. Choices 1 and 2 give
        // 995, or 993 for index 2. Any other choice gives 110 whatever the protocol. For example,
        // which=2 with protocol index 2 sets 993.
        switch (which) {
            case 0:
                if (protocolIndex != 2) {
                    host.portInput.setText(String.valueOf(110));
                } else {
                    host.portInput.setText(String.valueOf(143));
                }
                break;
            case 1:
            case 2:
                if (protocolIndex != 2) {
                    host.portInput.setText(String.valueOf(995));
                } else {
                    host.portInput.setText(String.valueOf(993));
                }
                break;
            case 3:
            case 4:
                if (protocolIndex != 2) {
                    host.portInput.setText(String.valueOf(110));
                } else {
                    host.portInput.setText(String.valueOf(143));
                }
                break;
            default:
                host.portInput.setText(String.valueOf(110));
                break;
        }
    }
}
