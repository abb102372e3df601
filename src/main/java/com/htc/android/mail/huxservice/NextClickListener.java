/*
 * A tap asks the activity to cancel through onCancel; the detail view installs it whenever two
 * footer buttons are shown.
 */
package com.htc.android.mail.huxservice;

import android.view.View;

// handles the footer's previous button
class NextClickListener implements View.OnClickListener {
  final HuxAccountDetailView owner;

  NextClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
      owner.activity.onCancel();
  }
}
