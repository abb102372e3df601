package com.htc.lib1.HtcCalendarFramework.provider;

import android.net.Uri;

/**
*<p> 
* The CalendarUris provides basic content URI utility. 
* </p>
*/
public class CalendarUris {

	/**
	 * The content://... style URL for this calendar table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar");
}
