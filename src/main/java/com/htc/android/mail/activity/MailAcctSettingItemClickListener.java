/*
 * Opens the settings screen for the tapped account. Accounts whose protocol is 4 go to the EAS
 * settings through a content URI, and all other accounts go to the regular mail settings by
 * account id.
 */
package com.htc.android.mail.activity;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.Account;

class MailAcctSettingItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final MailAcctSettingSelectActivity activity;

    MailAcctSettingItemClickListener(MailAcctSettingSelectActivity mailacctsettingselectactivity) {
        activity = mailacctsettingselectactivity;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        // A row id of -1 is ignored, so no settings screen opens for that row.
        if(l != -1L)
            try {
                // The position i indexes accountInfo directly, so list rows must line up with
                // accountInfo entries. Any exception here, such as an out-of-range index, is
                // caught and printed.
                long accid = activity.accountInfo.get(i).getAccountId();
                if(activity.accountInfo.get(i).getProtocol() == 4) {
                    Uri uri = Uri.parse((new StringBuilder("content://mail/accounts/")).append(accid).toString());
                  activity.openEasSetting(uri);
                } else {
                    activity.openMailSetting(accid);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
    }
}
