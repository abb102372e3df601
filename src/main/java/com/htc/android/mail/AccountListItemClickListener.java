/*
 * Handles a tap on a row of the compose screen's account drop-down. It reads the account id from
 * the row's Long[] tag at index 1 and closes the title drop-down if one is shown. It then switches
 * the activity to that account when the id is neither the current one nor -1.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class AccountListItemClickListener implements AdapterView.OnItemClickListener {

	final ComposeActivity.ComposeHandler handler;
	final ComposeActivity activity;

	AccountListItemClickListener(ComposeActivity.ComposeHandler handler, ComposeActivity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position,
			final long rowId) {
		if (MailSettings.debugLog) {
			Logger.log("ComposeActivity", "LOAD_ACCOUNT_LIST_COMPLETE> onItemClick, " + position + ","
					+ rowId);
		}
		Long[] tags = (Long[]) view.getTag();
		tags[0].longValue();
		long accId = tags[1];
		if (activity.actionBar != null && activity.actionBar.titleView != null) {
			if (MailSettings.debugLog)
				Logger.log("ComposeActivity", "mActionBarDropDown dismiss>");
			activity.actionBar.titleView.dismiss();
		}
		// Tapping the row already in use, or a row tagged -1, changes nothing.
		if (accId != activity.accountId && accId != -1) {
			activity.changeAccount(accId);
		}
	}
}
