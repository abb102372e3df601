/*
 * Registered by the detail view on its default-account check box. Its change callback does no
 * work, so toggling the box has no side effect here.
 */
package com.htc.android.mail.huxservice;

import android.widget.CompoundButton;

class DefaultAccountCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final HuxAccountDetailView owner;

  DefaultAccountCheckedListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  }
}
