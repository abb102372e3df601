/*
 * Sets a list preference's summary to the chosen entry and records the choice with BiMailCounter
 * under the account id.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.util.BiMailCounter;
import com.htc.lib1.cc.widget.preference.HtcListPreference;

class ListPreferenceSummaryListener implements Preference.OnPreferenceChangeListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	ListPreferenceSummaryListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}

	@Override
	public boolean onPreferenceChange(Preference target, Object newValue) 
	{
		// The new value must be a numeric index string; for example, "1" shows entries[1] and
		// records 1. The final argument 3 passed to record is fixed.
		Integer position = Integer.valueOf((String)newValue);
		CharSequence[] entries = ((HtcListPreference)target).getEntries();
		new BiMailCounter(mOwner.context).record(mOwner.account.getAccountId(), position, 3);
		target.setSummary(entries[position]);
		return true;
	}

}
