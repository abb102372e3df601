/*
 * Fetches contact email rows that match a typed constraint and hands them to the UI thread for
 * merging. The task skips the query when the adapter's lastConstraint is null or has moved on.
 * After the query it closes the new cursor if the target SuggestionCursor is gone. Otherwise it
 * posts a ContactResultRunnable through the adapter's ComposeActivity context.
 */
package com.htc.android.mail.util;

import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

/**
 * runnable to query contact (no domain) in background thread.
 */
class ContactNoDomainRunnable implements Runnable
{
    private static final String TAG = "EmailAddressAdapter";

    final EmailAddressAdapter adapter;
    /**
     * The text this task searches for; compared with adapter.lastConstraint here and again in
     * ContactResultRunnable.
     */
    final String constraint;
    final String selection;
    final Uri uri;
    /**
     * Suggestion cursor the found rows will be appended to; it may be null or closed by the time
     * the query ends.
     */
    final EmailAddressAdapter.SuggestionCursor resultCursor;

    ContactNoDomainRunnable(final EmailAddressAdapter adapte, final String cons, final String select, final Uri u,
            final EmailAddressAdapter.SuggestionCursor result)
    {
        adapter = adapte;
        constraint = cons;
        selection = select;
        uri = u;
        resultCursor = result;
    }

    @Override
    public void run()
    {
        if (MailSettings.featureFlagB)
        {
            Logger.d(TAG, "mContNoDomainRunnable>" + constraint + ", " + selection);
        }

        if (adapter.lastConstraint == null)
        {
            if (EmailAddressAdapter.debug)
            {
                Logger.d(TAG, "mCurrentUIConstraint is null");
            }
            return;
        }
        if (!adapter.lastConstraint.equals(constraint))
        {
            if (EmailAddressAdapter.debug)
                Logger.d(TAG, "1. return, mCurrentUIConstraint('" + adapter.lastConstraint + "') not equal to " + constraint);
            return;
        }

        try
        {
            Cursor tempContC = adapter.context.getContentResolver().query(uri, EmailAddressAdapter.contactProjection, selection, null, null);

            // Checked after the query because the suggestion cursor can close while the query
            // runs; the fresh cursor is closed so it is not left open.
            if (resultCursor == null || resultCursor.isClosed())
            {
                if (EmailAddressAdapter.debug)
                {
                    Logger.d(TAG, "Drop tempContC (cursor closed, bg thread)");
                }
                adapter.closeCursor(tempContC);
                return;
            }

            if (EmailAddressAdapter.debug)
            {
                Logger.d(TAG, "mContNoDomainRunnable, end of query>" + constraint);
            }

            ((ComposeActivity)adapter.context).runOnUiThread(new ContactResultRunnable(this, tempContC));
        }
        catch (Exception e)
        {
            // Any exception from the query, the cast or the posting is logged, and nothing is
            // posted.
            Logger.e(TAG, "getContNoDomainRunnable error>" + e);
        }
    }
}
