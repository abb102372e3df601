/*
 * Shows the long WrongAttach toast with the context of the AttachmentCheckTask that posted it.
 */
package com.htc.android.mail.util;

import android.widget.Toast;

import com.htc.android.mail.R;

class WrongAttachToast implements Runnable {
    final AttachmentCheckTask owner;
    WrongAttachToast(AttachmentCheckTask checkTask) {
        owner = checkTask;
    }

    @Override
    public void run() {
        Toast.makeText(owner.context, 
                R.string.WrongAttach, Toast.LENGTH_LONG).show();
    }
}
