/*
 * While the update-password box is checked, shows the edit-step password field and its label and
 * moves focus to the field; when unchecked, hides both. This keeps the fields in step with later
 * toggles after step 40 has applied the same rule once.
 */
package com.htc.android.mail.huxservice;

import android.view.View;
import android.widget.CompoundButton;

import com.htc.android.mail.R;

class UpdatePwdCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final HuxAccountDetailView owner;

  UpdatePwdCheckedListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (owner.updatePwdCheckBox.isChecked()) {
          owner.activity.findViewById(R.id.edit_pwd_desc).setVisibility(View.VISIBLE);
          owner.editPassword.setVisibility(View.VISIBLE);
          owner.editPassword.requestFocus();
      } else {
          owner.activity.findViewById(R.id.edit_pwd_desc).setVisibility(View.GONE);
          owner.editPassword.setVisibility(View.GONE);
      }
  }
}
