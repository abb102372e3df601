/*
 * Switches the reset-password field between plain and masked input whenever the show-password box
 * changes, keeping the cursor in place.
 */
package com.htc.android.mail.huxservice;

import android.widget.CompoundButton;

class ShowResetPwdCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final HuxAccountDetailView owner;

  ShowResetPwdCheckedListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (owner.resetPwdEdit != null) {
          // The selection end is saved before the input type changes and put back afterwards. A
          // value of -1 means there is no selection, so nothing is restored.
          int selEnd = owner.resetPwdEdit.getSelectionEnd();
          owner.setPasswordVisible(owner.showResetPwdCheckBox.isChecked());
          if (selEnd >= 0)
              owner.resetPwdEdit.setSelection(selEnd);
      }
  }
}
