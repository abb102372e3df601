/*
 * Opens the security choice dialog for the outgoing screen. The Bundle carries the title, every
 * security label and the index of the label now on the button. Dialog id 2023 is shown with the
 * owner's dialogCallbacks and its securityDialogListener, which applies the choice.
 */
package com.htc.android.mail.setup;

import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class SecurityClickListener implements View.OnClickListener {
    SecurityClickListener(OutgoingSettingsScreen screen) {
        owner = screen;
    }

    @Override
    public void onClick(View view) {
        Bundle args = new Bundle();
        args.putString("title", owner.context.getString(R.string.account_detail_security_label_text));
        args.putCharSequenceArray("item_text_array", EcAccountUtil.securityNames);
        args.putInt("default_item_index", EcAccountUtil.indexOfString(EcAccountUtil.securityNames, owner.securityButton.getText().toString()));
        DialogUtil.showDialogFragment(owner.activity.getFragmentManager(), 2023, args, owner.dialogCallbacks, owner.securityDialogListener, "dialog_tag");
    }

    final OutgoingSettingsScreen owner;
}
