/*
 * Lets a click anywhere on the require-login row flip the checkbox, which in turn runs
 * RequireLoginCheckedListener to show or hide the credential rows.
 */
package com.htc.android.mail.setup;

import android.view.View;

class RequireLoginClickListener implements View.OnClickListener {
    RequireLoginClickListener(OutgoingSettingsScreen screen) {
        owner = screen;
    }

    @Override
    public void onClick(View view) {
        if(owner.requireLoginCheckBox.isChecked()) {
            owner.requireLoginCheckBox.setChecked(false);
        } else {
            owner.requireLoginCheckBox.setChecked(true);
        }
    }

    final OutgoingSettingsScreen owner;
}
