package com.htc.android.mail.huxservice;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the done button of the edit screen enabled only while both the account name and the
 * sender name are filled in.
 */
class NameTextWatcher implements TextWatcher {
  /**
   * The screen whose button state is checked again after each edit.
   */
  final HuxAccountDetailView owner;

  NameTextWatcher(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Every edit of either field checks both names again, so clearing one disables the button at
    // once.
    owner.updateNextButton();
  }
}
