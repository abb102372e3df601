/*
 * Applies a compound button toggle to mail accounts: on each change it sets a notify flag (0 when
 * checked, 1 when unchecked) and then disconnects the account. A null account makes the toggle do
 * nothing.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.widget.CompoundButton;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;

final class AccountSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final Account account;
    final Context context;

    AccountSwitchListener(Account account, Context context) {
        this.account = account;
        this.context = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        if (account == null) {
            return;
        }
        // An id of Long.MAX_VALUE applies the change to every non-null account returned by the
        // pool lookup. A null array from the pool changes nothing.
        if ((account.getAccountId() == Long.MAX_VALUE)) {
            final Account[] all = AccountPool.AccountPoolInstance.getLookup(context).getAccounts(context);
            if (all != null) {
                for (Account a : all) {
                    if (a == null) {
                        continue;
                    }
                    a.setNotifyFlag(isChecked ? 0 : 1);
                    a.disconnect();
                }
            }
        } else {
            account.setNotifyFlag(isChecked ? 0 : 1);
            account.disconnect();
        }
    }
}
