/*
 * Cancels an attachment fetch by aborting its HttpPost when run, logging the attachment key first
 * if debugging is enabled.
 */
package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.eassvc.util.EasLog;

import org.apache.http.client.methods.HttpPost;

class CancelFetchAttachTask implements Runnable
{
    final RequestController.AttachmentDownloader owner;

    CancelFetchAttachTask(RequestController.AttachmentDownloader owner, long key, HttpPost request)
    {
        this.owner = owner;

        this.key = key;
        this.request = request;
    }

    /**
     * Numeric attachment key, used here only in the debug log line.
     */
    final long key;
    final HttpPost request;

    @Override
    public void run()
    {
        if(RequestController.DEBUG) EasLog.debug("EASRequestController", "cancelFetchEMailAttach key: " + key);

        // Exceptions from abort are printed, not rethrown, so the cancel task always completes.
        try
        {
            // Abort request
            request.abort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
