/*
 * Opens the security-type choice dialog when the security button is clicked. The dialog lists
 * EcAccountUtil.securityNames, with the current button label preselected.
 */
package com.htc.android.mail.setup;

import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class SecurityTypeClickListener implements View.OnClickListener {
	final OutgoingServerForm owner;

	SecurityTypeClickListener(final OutgoingServerForm ecEditAccountOutgoing) {
		owner = ecEditAccountOutgoing;
	}

	@Override
	public void onClick(final View v) {
		Bundle args = new Bundle();
		args.putString("title",
				owner.context.getString(R.string.account_detail_security_label_text));
		args.putCharSequenceArray("item_text_array", EcAccountUtil.securityNames);
		args.putInt("default_item_index", EcAccountUtil
				.indexOfString(EcAccountUtil.securityNames, owner.securityButton
						.getText().toString()));
		// Uses dialog id 2023. The chosen row goes to securityDialogListener, which updates the
		// label and port, while dialogCallback receives the dialog hooks.
		DialogUtil.showDialogFragment(owner.activity.getFragmentManager(), 2023, args, owner.dialogCallback, owner.securityDialogListener, "dialog_tag");
	}
}
