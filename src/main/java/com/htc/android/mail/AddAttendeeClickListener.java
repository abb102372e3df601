/*
 * Dialog click handler that joins the titles of the compose activity's pending calendar items into
 * one comma-separated string. It hands that string to the activity as receiver addresses, then
 * clears the list; an empty or null list is only logged.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;

class AddAttendeeClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;

	AddAttendeeClickListener(ComposeActivity activity)
	{
		this.activity=activity;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(activity.calendarItems != null && !activity.calendarItems.isEmpty()) {
            // Null until the first title, so commas fall only between titles: titles A, B, C give
            // "A,B,C".
            StringBuilder sb = null;
            for(CalendarInfo item : activity.calendarItems) {
                if(sb == null)
                    sb = new StringBuilder();
                else
                    sb.append(",");

                sb.append(item.getTitle());
            }

            if(sb != null) {
                activity.setReceiverAddresses(sb.toString(), false, false, 0, null);
                if(MailSettings.debugLog) {
                    Logger.debug("ComposeActivity", "addAttendee: " + sb.toString());
                }
            }
            activity.calendarItems.clear();
        } else {
            if(MailSettings.debugLog) {
                Logger.debug("ComposeActivity", "addAttendee null");
            }
        }
    }
};
