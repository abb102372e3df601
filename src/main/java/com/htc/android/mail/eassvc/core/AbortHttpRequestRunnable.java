/*
 * Aborts the HttpPost held in the given RequestState when run, reading state.httpPost at run time
 * rather than when the task is built.
 */
package com.htc.android.mail.eassvc.core;

class AbortHttpRequestRunnable implements Runnable
{
    final RequestController.MailItemHandler owner;

    AbortHttpRequestRunnable(RequestController.MailItemHandler owner, RequestController.RequestState state)
    {
        this.owner = owner;

        this.state = state;
    }

    final RequestController.RequestState state;

    @Override
    public void run()
    {
        try
        {
            // Any exception, including one from a null httpPost, is caught and printed, so run
            // never throws.
            this.state.httpPost.abort();
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }
};
