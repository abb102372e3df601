package com.htc.android.mail;

import android.content.Context;

import com.htc.android.mail.provider.MailProviderContract;

/** Collects "mails changed" events of a fetch and tells the observers of mails once, on flush. */
public class MailEventBroadcaster {

    private boolean messageChanged;

    public synchronized void setMessageChange() {
        messageChanged = true;
    }

    /**
     * The flag is cleared under the lock so only one of several concurrent flushes notifies;
     * notifyChange runs outside the lock.
     */
    public void flush(Context context) {
        synchronized (this) {
            if (!messageChanged) return;
            messageChanged = false;
        }
        context.getContentResolver().notifyChange(MailProviderContract.messages, null);
    }
}
