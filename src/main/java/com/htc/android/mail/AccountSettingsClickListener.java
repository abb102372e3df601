/*
 * Click listener that opens account settings by passing the fragment's activity context and its
 * accountId2 value to DeviceUtils.
 */
package com.htc.android.mail;

import android.view.View;

class AccountSettingsClickListener implements View.OnClickListener {
    final MailListFragment owner;
    AccountSettingsClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View v) {
        DeviceUtils.openAccountSettings(owner.activityContext,
                owner.accountId2);

    }

};
