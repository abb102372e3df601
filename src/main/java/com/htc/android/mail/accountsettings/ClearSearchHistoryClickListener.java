/*
 * Clears the stored search history when its preference is clicked by writing an empty string under
 * Search_History_Key in the Search_History shared preferences, then shows a long toast.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.SharedPreferencesUtil;

class ClearSearchHistoryClickListener implements OnPreferenceClickListener {

	ClearSearchHistoryClickListener(AccountDetailFragment fragment) {
		this.fragment = fragment;
	}

	final AccountDetailFragment fragment;

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (DebugFlags.debugLog) {
			Logger.log(fragment.logTag, "onPreferenceClick account_clear_search_history>");
		}
		SharedPreferencesUtil.putStringValue(fragment.context, "Search_History", "Search_History_Key", "");
		Toast.makeText(fragment.context, R.string.search_history_cleared, Toast.LENGTH_LONG).show();

		// Returning false reports the click as unhandled, so the preference's default click
		// handling still runs.
		return false;
	}
}
