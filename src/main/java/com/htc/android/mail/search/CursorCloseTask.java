/*
 * Runnable that closes the cursor it was built with whenever it is run, so the close can be passed
 * to any executor of Runnables.
 */
package com.htc.android.mail.search;

import android.database.Cursor;

class CursorCloseTask implements Runnable
{
	final ServerSearchHelper.SearchCursorAdapter owner;
	final Cursor cursor;

    CursorCloseTask (ServerSearchHelper.SearchCursorAdapter owner, Cursor cursor)
    {
        this.owner = owner;
        this.cursor = cursor;
    }

    @Override
    public void run ()
    {
        cursor.close ();
    }
}
