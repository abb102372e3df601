/*
 * Shows the outgoing username and password rows, with their labels and dividers, when the
 * require-login box is checked, and sets them all to GONE otherwise. Focus then moves to the
 * username or, when the rows are hidden, to the server field, so it lands on a visible field. It
 * runs on every change of the box, including changes made by RequireLoginClickListener and
 * populateFields.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.CompoundButton;

class RequireLoginCheckedListener implements CompoundButton.OnCheckedChangeListener {
    RequireLoginCheckedListener(OutgoingSettingsScreen screen) {
        owner = screen;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the box directly instead of isChecked; both give the new state.
        if(owner.requireLoginCheckBox.isChecked()) {
            owner.outUsernameLabel.setVisibility(View.VISIBLE);
            owner.outUsernameBlock.setVisibility(View.VISIBLE);
            owner.outUsername.setVisibility(View.VISIBLE);
            owner.outUsernameDivider.setVisibility(View.VISIBLE);
            owner.outPasswordLabel.setVisibility(View.VISIBLE);
            owner.outPasswordBlock.setVisibility(View.VISIBLE);
            owner.outPassword.setVisibility(View.VISIBLE);
            owner.outPasswordDivider.setVisibility(View.VISIBLE);
            owner.outUsername.requestFocus();
        } else {
            owner.outUsernameLabel.setVisibility(View.GONE);
            owner.outUsernameBlock.setVisibility(View.GONE);
            owner.outUsername.setVisibility(View.GONE);
            owner.outUsernameDivider.setVisibility(View.GONE);
            owner.outPasswordLabel.setVisibility(View.GONE);
            owner.outPasswordBlock.setVisibility(View.GONE);
            owner.outPassword.setVisibility(View.GONE);
            owner.outPasswordDivider.setVisibility(View.GONE);
            owner.outboundServer.requestFocus();
        }
    }

    final OutgoingSettingsScreen owner;
}
