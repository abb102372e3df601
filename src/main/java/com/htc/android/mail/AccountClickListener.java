/*
 * Opens the account settings screen for the tab's account when the view is clicked, reading the
 * tab's activity and account ID at click time.
 */
package com.htc.android.mail;

import android.view.View;

class AccountClickListener implements android.view.View.OnClickListener {
    final MailListTabFragment tab;

    AccountClickListener(MailListTabFragment maillisttabfragment) {
        tab = maillisttabfragment;
    }

    public void onClick(View v) {
        DeviceUtils.openAccountSettings(tab.getActivity(), tab.accountId);
    }
}
