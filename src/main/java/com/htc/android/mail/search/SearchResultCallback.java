/*
 * Callback through which a search consumer receives the loaded result cursor, the message opened
 * from the results, and changes in search state and totals.
 */
package com.htc.android.mail.search;

import android.database.Cursor;
import android.net.Uri;

// Notifications about search results
public abstract interface SearchResultCallback
{
	public abstract void onCursorLoaded(Cursor c);

	public abstract void onItemOpened(long oldMsgId, long newMsgId, Uri messageUri,
			String messageUUID);

	public void onSearchStateChanged(long remoteTotal, long currentTotal, int state);
}
