/*
 * Shows the long RemainMail_reply toast, using the application context of the RemainMailCheckTask
 * that posted it to a Handler.
 */
package com.htc.android.mail.util;

import android.widget.Toast;

import com.htc.android.mail.R;

class RemainMailReplyToast implements Runnable {
        final RemainMailCheckTask owner;
        RemainMailReplyToast(RemainMailCheckTask checkTask) {
        owner = checkTask;
    }
    
    @Override
    public void run() {
        Toast.makeText(owner.context.getApplicationContext(), 
                R.string.RemainMail_reply, Toast.LENGTH_LONG).show();
    }
}
