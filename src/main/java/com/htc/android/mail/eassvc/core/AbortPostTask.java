/*
 * Aborts one HttpPost captured at construction when run, printing any exception instead of
 * throwing it.
 */
package com.htc.android.mail.eassvc.core;

import org.apache.http.client.methods.HttpPost;

class AbortPostTask implements Runnable
{
    final RequestController.MailItemHandler owner;

    AbortPostTask(RequestController.MailItemHandler owner, HttpPost request)
    {
        this.owner = owner;

        this.request = request;
    }

    /**
     * Fixed when the task is built, unlike the RequestState-based tasks, which read the post at
     * run time.
     */
    final HttpPost request;

    @Override
    public void run()
    {
        try
        {
            request.abort();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
