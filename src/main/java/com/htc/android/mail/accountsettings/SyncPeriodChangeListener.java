/*
 * Handles the download-days list. It updates the summary, re-enables the account when the new
 * index exceeds the current fetch-days value, stores the index with setCharset, and sets the
 * activity result.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.preference.Preference;

class SyncPeriodChangeListener implements Preference.OnPreferenceChangeListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	SyncPeriodChangeListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		int index = Integer.parseInt((String) newValue);
		mOwner.updateDownloadDaysSummary(index);
		// For example, a current value of 3 and a new index of 5 enable the account; an equal or
		// smaller index leaves its enabled state unchanged.
		if (index > mOwner.account.getFetchMailDaysValue(mOwner.context)) {
			// a larger sync range enables the account again
			mOwner.account.setAccountEnabled(mOwner.context, true);
		}
		mOwner.account.setCharset(index);
		mOwner.account.disconnect();
		Activity ac = mOwner.getActivity();
		// getActivity() returns null once the fragment is detached; then no result is set.
		if(ac != null){
            // OR-ing keeps any bits other changes have already set in resultCode.
            mOwner.resultCode |= 0x7d9;
            ac.setResult(mOwner.resultCode, mOwner.resultIntent);
        }
		return true;
	}
}
