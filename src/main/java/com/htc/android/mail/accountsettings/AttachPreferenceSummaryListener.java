/*
 * Updates a MailDLAttachPreference summary when its value changes. The new value is a
 * comma-separated string, and its first field is the index into the preference's entries.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.widget.MailDLAttachPreference;

class AttachPreferenceSummaryListener implements Preference.OnPreferenceChangeListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	AttachPreferenceSummaryListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}

	@Override
	public boolean onPreferenceChange(Preference target, Object newValue) 
	{
		// For example, "2,..." sets the summary to entries[2]; a non-numeric first field throws
		// NumberFormatException.
		String strPosition = ((String) newValue).split(",")[0];
		Integer position = Integer.valueOf(strPosition);
		CharSequence[] entries = ((MailDLAttachPreference)target).getEntries();
		target.setSummary(entries[position]);
		return true;
	}

}
