/*
 * Cancels a mail item fetch by aborting the given HttpPost when run, after an optional debug log
 * of the item's string key.
 */
package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.eassvc.util.EasLog;

import org.apache.http.client.methods.HttpPost;

class CancelFetchMailItemTask implements Runnable
{
    final RequestController.MailItemHandler owner;

    CancelFetchMailItemTask(RequestController.MailItemHandler owner, String key, HttpPost request)
    {
        this.owner = owner;

        this.key = key;
        this.request = request;
    }

    /**
     * String key of the mail item, read only for the debug message.
     */
    final String key;
    final HttpPost request;

    @Override
    public void run()
    {
        if(RequestController.DEBUG) EasLog.debug("EASRequestController", "cancelFetchMailItem() key: " + key);

        // An abort failure is printed and swallowed, so run returns normally.
        try
        {
            request.abort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
