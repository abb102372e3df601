/*
 * Reacts to a dialog check box by writing the inverse of its state as the notify flag on one
 * account, or on every pooled account, then disconnecting each account it changed. DialogUtil
 * attaches it to the check box of the delete-mail confirmation dialog.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.widget.CompoundButton;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;

final class AccountCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final Account account;
    final Context context;

    AccountCheckedListener(Account acct, Context ctx) {
        account = acct;
        context = ctx;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (account != null) {
            // Long.MAX_VALUE marks the combined account, so the flag applies to every account
            if (account.getAccountId() == Long.MAX_VALUE) {
                Account[] accoutns = AccountPool.AccountPoolInstance.getAccountPool(context).getAccounts(
                        context);
                if (accoutns != null) {
                    for (Account temp : accoutns) {
                        if(temp != null) {
                            // Checked maps to 0 and unchecked to 1; null entries in the pool array
                            // are skipped.
                            temp.setNotifyFlag(isChecked ? 0 : 1);
                            temp.disconnect();
                        }
                    }
                }
            } else {
                account.setNotifyFlag(isChecked ? 0 : 1);
                account.disconnect();
            }
        }
    }
}
