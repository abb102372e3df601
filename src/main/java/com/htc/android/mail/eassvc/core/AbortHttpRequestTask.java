/*
 * Runnable that aborts the HttpPost stored in a RequestState, looking the post up only when run is
 * called.
 */
package com.htc.android.mail.eassvc.core;

class AbortHttpRequestTask implements Runnable
{
    final RequestController.MailItemHandler owner;

    AbortHttpRequestTask(RequestController.MailItemHandler owner, RequestController.RequestState state)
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
            // Failures from abort are caught and printed rather than propagated to the executing
            // thread.
            this.state.httpPost.abort();
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }
}
