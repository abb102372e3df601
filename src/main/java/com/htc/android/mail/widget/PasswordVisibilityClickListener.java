/*
 * Flips the show-password checkbox on each click; setting the checked state fires any change
 * listener on the box, which reacts to the new state.
 */
package com.htc.android.mail.widget;

import android.view.View;

class PasswordVisibilityClickListener implements View.OnClickListener{
    final AccountSetupPasswordItem owner;
    PasswordVisibilityClickListener(AccountSetupPasswordItem owner){
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        if (owner.showPasswordCheckBox.isChecked()) {
            owner.showPasswordCheckBox.setChecked(false);
        } else {
            owner.showPasswordCheckBox.setChecked(true);
        }
    }
}
