package com.htc.android.mail.huxservice;

import android.view.View;

// handles the footer's next and done buttons
class DoneClickListener implements View.OnClickListener {
  final HuxAccountDetailView owner;

  DoneClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
      owner.activity.onNext();
  }
}
