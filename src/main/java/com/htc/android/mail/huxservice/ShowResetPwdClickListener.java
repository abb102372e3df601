/*
 * Lets a tap on the show-password row flip its check box, which fires ShowResetPwdCheckedListener
 * to switch the masking.
 */
package com.htc.android.mail.huxservice;

import android.view.View;

class ShowResetPwdClickListener implements View.OnClickListener {
  final HuxAccountDetailView owner;

  ShowResetPwdClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
      if (owner.showResetPwdCheckBox.isChecked()) {
          owner.showResetPwdCheckBox.setChecked(false);
      } else {
          owner.showResetPwdCheckBox.setChecked(true);
      }
  }
}
