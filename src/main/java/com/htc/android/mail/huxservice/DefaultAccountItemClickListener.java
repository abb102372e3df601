/*
 * Records which account the user picks as default on the step-21 list. It reads the tapped row's
 * endpoint from the row's tag, stores the endpoint's user name on the activity and the row's list
 * position on the detail view, then redraws the list.
 */
package com.htc.android.mail.huxservice;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

// for select default account
class DefaultAccountItemClickListener implements AdapterView.OnItemClickListener {
  final HuxAccountDetailView owner;

  DefaultAccountItemClickListener(HuxAccountDetailView owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Position 0 is the header text row, which carries no endpoint tag, so it is ignored.
      if (position != 0) {
          String sDefaultAccountEmailAddr =
                  ((HUXUTIL.userEndpointInfo) view.getTag()).userName;

          // With the header at row 0, tapping position 3 selects endpoint index 2.
          owner.activity.accountName = sDefaultAccountEmailAddr;
          owner.defaultAccountPosition = position;
          // Redrawing makes getView check the radio button only on the row at
          // defaultAccountPosition.
          owner.accountAdapter.notifyDataSetChanged();
          if (DebugFlags.verboseLog) {
              Logger.log("HuxAccountUI",
                      "uiSelectDefaultAccountlistener: mDefaultAccountPosition:"
                              + position + "\n defaultAccountEmailAddr:"
                              + sDefaultAccountEmailAddr);
          }
      }

  }
}
