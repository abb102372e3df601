/*
 * Runs sendResponseWithoutComment with the values copied from its parent ResponseClickListener on
 * a worker thread.
 */
package com.htc.android.mail.meeting;

class SendResponseRunnable implements Runnable {
    final ResponseClickListener parent;
    SendResponseRunnable(ResponseClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Checked and runtime failures are only printed, so a failed send ends the thread without
        // telling the caller.
        try {
            MeetingUtil.sendResponseWithoutComment(this.parent.responseType, this.parent.accountId, this.parent.mailboxId, this.parent.messageId, this.parent.context, this.parent.controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
