/*
 * Shows the long RemainMail toast with the context of the AttachmentCheckTask that posted it.
 */
package com.htc.android.mail.util;

import android.widget.Toast;

import com.htc.android.mail.R;

class RemainMailToast implements Runnable {
    final AttachmentCheckTask owner;
    RemainMailToast(AttachmentCheckTask checkTask) {
        owner = checkTask;
    }

    @Override
    public void run() {
        Toast.makeText(owner.context, 
                R.string.RemainMail, Toast.LENGTH_LONG).show();
    }
}
