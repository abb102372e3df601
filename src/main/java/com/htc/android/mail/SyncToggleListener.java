/*
 * Writes the toggle into the account's sync mode: checked stores 0 and unchecked stores 1, and
 * each changed account is committed at once. With no account on the fragment it returns early. In
 * the all-accounts case, a null array or null entries from the pool are skipped.
 */
package com.htc.android.mail;

import android.widget.CompoundButton;

class SyncToggleListener implements CompoundButton.OnCheckedChangeListener {
	MailListFragment owner = null;

	SyncToggleListener(MailListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (owner.account == null) {
			return;
		}

		// Long.MAX_VALUE: apply the setting to all accounts
		if (owner.account.getAccountId() == Long.MAX_VALUE) {
			Account[] accArray = AccountPool.AccountPoolInstance.getInstance(owner.appContext)
			        .getAccounts(owner.appContext);
			if (accArray != null) {
				for (Account account : accArray) {
					if (account != null) {
						account.setSyncMode(isChecked ? 0 : 1);
						account.commit();
					}
				}
			}
		}
		else {
			owner.account.setSyncMode(isChecked ? 0 : 1);
			owner.account.commit();
		}
	}
}
