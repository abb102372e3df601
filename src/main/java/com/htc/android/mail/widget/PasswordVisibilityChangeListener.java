/*
 * When the show-password box changes, switches the password field's visibility and puts the caret
 * back where it was before the switch.
 */
package com.htc.android.mail.widget;

import android.widget.CompoundButton;

class PasswordVisibilityChangeListener implements CompoundButton.OnCheckedChangeListener{
    final AccountSetupPasswordItem owner;
    PasswordVisibilityChangeListener(AccountSetupPasswordItem owner){
        this.owner = owner;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (owner.passwordField != null) {
            int cursor = owner.passwordField.getSelectionEnd();
            owner.setPasswordVisible(owner.showPasswordCheckBox.isChecked());
            // getSelectionEnd gives -1 when the field has no cursor, and then no position is
            // restored.
            if (cursor >= 0) {
                owner.passwordField.setSelection(cursor);
            }
        }
    }
}
