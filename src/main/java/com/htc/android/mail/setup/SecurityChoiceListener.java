/*
 * Handles a choice in the security picker: it sets the button text and replaces the port with a
 * default chosen from the security index and the current protocol index.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

class SecurityChoiceListener implements DialogInterface.OnClickListener {
    final IncomingAccountEditor editor;

    SecurityChoiceListener(IncomingAccountEditor editor) {
        this.editor = editor;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        editor.securityButton.setText(EcAccountUtil.securityNames[which]);
        int pidx = EcAccountUtil.indexOfString(EcAccountUtil.protocolNames,
                editor.protocolButton.getText().toString());
        // Indexes 1 and 2 give 995, or 993 when the protocol index is 2. Indexes 0, 3 and 4 give
        // 110, or 143 for protocol 2. Any other index gives 110 whatever the protocol. For
        // example, choosing 1 with protocol 2 sets 993.
        switch (which) {
            case 0:
                if (pidx != 2) {
                    editor.portField.setText(String.valueOf(110));
                } else {
                    editor.portField.setText(String.valueOf(143));
                }
                break;
            case 1:
            case 2:
                if (pidx != 2) {
                    editor.portField.setText(String.valueOf(995));
                } else {
                    editor.portField.setText(String.valueOf(993));
                }
                break;
            case 3:
            case 4:
                if (pidx != 2) {
                    editor.portField.setText(String.valueOf(110));
                } else {
                    editor.portField.setText(String.valueOf(143));
                }
                break;
            default:
                editor.portField.setText(String.valueOf(110));
                break;
        }
    }
}
