/*
 * Applies a choice from the security-type dialog: the chosen index sets the security button label,
 * the dialog closes, and the port field is overwritten with the default port for that choice.
 */
package com.htc.android.mail.setup;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;

class SecurityTypeDialogListener implements DialogInterface.OnClickListener {
	final OutgoingServerForm owner;

	SecurityTypeDialogListener(final OutgoingServerForm ecEditAccountOutgoing) {
		owner = ecEditAccountOutgoing;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		owner.securityButton.setText(EcAccountUtil.securityNames[which]);
		dialog.dismiss();

		// Choices map to defaultPorts as follows: 0 to [0], 1 and 2 to [1], 3 and 4 to [2], and
		// anything else to 25. For example, which = 2 writes "465". Any port the user typed is
		// replaced.
		switch (which) {
		case 0:

			if (OutgoingServerForm.debugEnabled) {
				Logger.log("EcEditAccountOutgoingUI", "providerStrUI = " + owner.setupInfo.getProvider());
			}

			// For choice 0, one named provider value gets 587 instead of defaultPorts[0].
			if (owner.setupInfo.getProvider().equals("Mac")) {
				owner.outPortEdit.setText(String.valueOf(587));
			} else {
				owner.outPortEdit.setText(OutgoingServerForm.defaultPorts[0]);
			}
			break;
		case 1:
		case 2:
			owner.outPortEdit.setText(OutgoingServerForm.defaultPorts[1]);
			break;
		case 3:
		case 4:
			owner.outPortEdit.setText(OutgoingServerForm.defaultPorts[2]);
			break;
		default:
			owner.outPortEdit.setText(String.valueOf(25));
		}
	}
}
