/*
 * Makes a tap on the update-password row flip its check box, which fires UpdatePwdCheckedListener
 * to show or hide the password field.
 */
package com.htc.android.mail.huxservice;

import android.view.View;

// update password
class UpdatePwdClickListener implements View.OnClickListener {
  final HuxAccountDetailView owner;

  UpdatePwdClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
      if (owner.updatePwdCheckBox.isChecked()) {
          owner.updatePwdCheckBox.setChecked(false);
      } else {
          owner.updatePwdCheckBox.setChecked(true);
      }
  }
}
