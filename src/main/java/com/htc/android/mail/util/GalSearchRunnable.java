/*
 * Searches the server directory for the typed constraint via AttachmentDownloadServer.searchGal
 * and posts the result to the UI thread. The constraint is compared with the adapter's
 * lastConstraint before the blocking call and again after it, so input that changed while waiting
 * drops the result. A closed suggestion cursor drops it too. Surviving results go to an
 * AddressResultRunnable run through the ComposeActivity context.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.Logger;
import com.htc.android.mail.eassvc.pim.EASGalSearchResult;
import com.htc.android.mail.server.AttachmentDownloadServer;

/**
 * runnable to search address in exchange server, via EAS
 */
class GalSearchRunnable implements Runnable
{
    private static final String TAG = "EmailAddressAdapter";

    final EmailAddressAdapter adapter;
    final String constraint;
    final EmailAddressAdapter.SuggestionCursor resultCursor;
    
    GalSearchRunnable(final EmailAddressAdapter adapte, final String cons, final EmailAddressAdapter.SuggestionCursor result)
    {
        adapter = adapte;
        constraint = cons;
        resultCursor = result;
    }
    
    @Override
    public void run()
    {
        if (EmailAddressAdapter.debug)
        {
            Logger.i(TAG, "mSearchGALRunnable started: " + constraint);
        }
        if (!adapter.lastConstraint.equals(constraint))
        {
            if (EmailAddressAdapter.debug)
                Logger.d(TAG, "3. return, mCurrentUIConstraint('" + adapter.lastConstraint + "') not equal to "
                        + constraint);
            return;
        }
        try
        {
            // Cleared before the blocking search begins.
            adapter.galSearchDone = false;
            final EASGalSearchResult result = AttachmentDownloadServer.searchGal(adapter.context, adapter.accountAddress, constraint);

            // A null resultCursor does not stop the hand-off; only a non-null closed one does.
            if (resultCursor != null && resultCursor.isClosed())
            {
                if (EmailAddressAdapter.debug)
                {
                    Logger.i(TAG, "Drop result (cursor closed, bg thread)");
                }
                return;
            }

            // The search can take a while, so the user may have typed something else meanwhile.
            if (!adapter.lastConstraint.equals(constraint))
            {
                if (EmailAddressAdapter.debug)
                    Logger.d(TAG, "4. return, mCurrentUIConstraint('" + adapter.lastConstraint + "') not equal to "
                            + constraint);
                return;
            }

            if (EmailAddressAdapter.debug)
            {
                Logger.i(TAG, "mSearchGALRunnable, end of query>" + constraint);
            }
            
            ((ComposeActivity)adapter.context).runOnUiThread(new AddressResultRunnable(this, result));
            
        }
        catch (Exception e)
        {
            // Failures from the search, the cast or the posting are logged, and nothing is posted.
            Logger.e(TAG, "searchGAL error>" + e);
        }
    }
}
