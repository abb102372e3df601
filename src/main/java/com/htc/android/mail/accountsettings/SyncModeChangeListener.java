/*
 * Handles a change on either sync-schedule list: it records which list changed and the chosen
 * index, then either asks for sync permission or applies the schedule.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.MailUtils;

class SyncModeChangeListener implements Preference.OnPreferenceChangeListener 
{
	final ReceiveSendSettingFragment mOwner;
	
	SyncModeChangeListener(ReceiveSendSettingFragment owner)
	{
		mOwner = owner;
	}

	@Override
	public boolean onPreferenceChange(Preference target, Object newValue) 
	{
		// peakFlag is true only when the peak-time list is the one that changed.
		mOwner.peakFlag = (target == mOwner.peakFrequencyPref);

		mOwner.scheduleIndex = Integer.parseInt((String)newValue);
		// Indices 1 and 2 need sync to be allowed. When MailUtils.isSyncAllowed is false, a
		// request dialog with code 3010 is shown instead of applying the schedule.
		if ((mOwner.scheduleIndex == 1 || mOwner.scheduleIndex == 2) && !MailUtils.isSyncAllowed(mOwner.context)) {
			MailUtils.showRequestDialog(mOwner.getActivity(), true, 3010);
		} else {
			mOwner.setSyncSchedule(mOwner.peakFlag, mOwner.scheduleIndex);
		}
		// Returning false stops the list preference from storing the new value; the only write
		// here is the setSyncSchedule call.
		return false;
	}
}
