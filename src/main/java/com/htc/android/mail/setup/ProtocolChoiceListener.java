/*
 * Handles a choice in the protocol picker: it sets the button text and the server label for the
 * chosen index, then replaces the port with the default for that protocol under the current
 * security choice.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

class ProtocolChoiceListener implements DialogInterface.OnClickListener {
    final IncomingAccountEditor editor;
    ProtocolChoiceListener(IncomingAccountEditor editor) {
        this.editor = editor;
    }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        editor.protocolButton.setText(EcAccountUtil.protocolNames[which]);
        EcAccountUtil.setLabelForProtocol(editor.context, editor.serverLabel, which);
        // Security indexes 1 and 2 take the port from sslPorts, every other index from plainPorts.
        // For example, choosing protocol 2 while security index 1 is shown sets sslPorts[2]. Any
        // port the user typed is overwritten.
        switch (EcAccountUtil.indexOfString(
                EcAccountUtil.securityNames, editor.securityButton
                        .getText().toString())) {
            case 0:
                editor.portField.setText(EcAccountUtil
                        .plainPorts[which]);
                break; // plain
            case 1:
            case 2:
                editor.portField.setText(EcAccountUtil
                        .sslPorts[which]);
                break; // SSL
            case 3:
            case 4:
                editor.portField.setText(EcAccountUtil
                        .plainPorts[which]);
                break;
            default:
                editor.portField.setText(EcAccountUtil
                        .plainPorts[which]);
                break;
        }
    }
}
