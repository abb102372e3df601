/*
 * Idle handler that scrolls the body text and marks the activity initialized. Returning false
 * removes it from the message queue, so it runs once.
 */
package com.htc.android.mail;

import android.os.MessageQueue;

class IdleRunnable implements MessageQueue.IdleHandler{
    final ComposeActivity activity;

    IdleRunnable(ComposeActivity activity)
    {
        this.activity=activity;
    }

     @Override
     public boolean queueIdle() {
       activity.scrollBodyText();
       activity.initialized=true;
       return false;
    }
};
