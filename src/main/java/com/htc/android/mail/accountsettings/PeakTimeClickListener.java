/*
 * Opens the PeakTimeSetting activity for the owner fragment's account and waits for a result under
 * a fixed request code.
 */
package com.htc.android.mail.accountsettings;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.htc.android.mail.easclient.PeakTimeSetting;

class PeakTimeClickListener implements Preference.OnPreferenceClickListener {
  final ReceiveSendSettingFragment owner;
  PeakTimeClickListener(ReceiveSendSettingFragment owner) {
    this.owner = owner;
  }
  public boolean onPreferenceClick(Preference pref) {
    Uri data = Uri.parse("content://mail/accounts/"
        + String.valueOf(owner.accountId));
    Intent intent = new Intent(Intent.ACTION_MAIN
                               ,data
                               ,owner.context
                               ,PeakTimeSetting.class);
    // Request code 3003 is how the owner's result handling can tell this activity's result from
    // others.
    owner.startActivityForResult(intent,3003);
    // Returning true marks the click as handled.
    return true;
  }
}
