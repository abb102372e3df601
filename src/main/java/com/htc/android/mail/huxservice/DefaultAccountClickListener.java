/*
 * Lets a tap anywhere on the default-account row flip the row's check box, by reading the box's
 * current state and setting the opposite.
 */
package com.htc.android.mail.huxservice;

import android.view.View;

class DefaultAccountClickListener implements View.OnClickListener {
  final HuxAccountDetailView owner;

  DefaultAccountClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
      if (owner.defaultAccountCheckBox.isChecked()) {
          owner.defaultAccountCheckBox.setChecked(false);
      } else {
          owner.defaultAccountCheckBox.setChecked(true);
      }
  }
}
