/*
 * Opens a single-choice dialog for whichever incoming-server button was clicked on the owning
 * EcNewAccountIncomingScreen, either protocol or security. Each branch fills a Bundle with a
 * title, the label array and the index of the label now shown on the button. It then passes that
 * Bundle, the owner's verifyCallback hook and the matching dialog listener to
 * DialogUtil.showDialogFragment under dialog id 2023. Clicks from any other view id do nothing.
 */
package com.htc.android.mail.setup;

import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class IncomingClickListener implements View.OnClickListener {
    IncomingClickListener(EcNewAccountIncomingScreen screen) {
        owner = screen;
    }

    @Override
    public void onClick(View view) {
        Bundle args = new Bundle();
        if(view.getId() == R.id.protocol) {
            args.putString("title", owner.context.getString(R.string.account_detail_protocol_label_text));
            args.putCharSequenceArray("item_text_array", EcAccountUtil.protocolNames);
            // indexOfString finds the button's current text in protocolNames, so the dialog opens
            // with that entry already selected.
            args.putInt("default_item_index", EcAccountUtil.indexOfString(EcAccountUtil.protocolNames, owner.protocolButton.getText().toString()));
            DialogUtil.showDialogFragment(owner.activity.getFragmentManager(), 2023, args, owner.verifyCallback, owner.protocolDialogListener, "dialog_tag");
        } else if(view.getId() == R.id.security_in) {
            args.putString("title", owner.context.getString(R.string.account_detail_security_label_text));
            args.putCharSequenceArray("item_text_array", EcAccountUtil.securityNames);
            args.putInt("default_item_index", EcAccountUtil.indexOfString(EcAccountUtil.securityNames, owner.securityButton.getText().toString()));
            DialogUtil.showDialogFragment(owner.activity.getFragmentManager(), 2023, args, owner.verifyCallback, owner.securityDialogListener, "dialog_tag");
        }
    }

    final EcNewAccountIncomingScreen owner;
}
