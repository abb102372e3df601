/*
 * Passes each tap on the restore list to the activity's onEndpointSelected. It sends the tapped
 * row view, whose tag holds its endpoint, and the adapter position, which is one more than the
 * endpoint's index.
 */
package com.htc.android.mail.huxservice;

import android.view.View;
import android.widget.AdapterView;

// select restore and onclick
class RestoreAccountItemClickListener implements AdapterView.OnItemClickListener {
  final HuxAccountDetailView owner;

  RestoreAccountItemClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      owner.activity.onEndpointSelected(view, position);
  }
}
