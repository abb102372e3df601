/*
 * Runnable that has the activity check and send the message. Any exception is printed, and the
 * finally block clears the sending state even when sending fails.
 */
package com.htc.android.mail;

class SendMailRunnable implements Runnable {
    final ComposeActivity activity;

    SendMailRunnable(ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void run()
    {
        try
        {
            activity.checkAndSend();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            activity.setSendingState(false);
        }

        if(MailSettings.debugLog)
        {
            Logger.debug("ComposeActivity", "finish SendMailThread>");
        }

    }
}
