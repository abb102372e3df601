/*
 * Runs recordResponseOnly with the response type, ids, context and controller copied from its
 * parent ResponseClickListener; that listener starts it on a new thread.
 */
package com.htc.android.mail.meeting;

class DeclineResponseRunnable implements Runnable {
    final ResponseClickListener parent;
    DeclineResponseRunnable(ResponseClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        MeetingUtil.recordResponseOnly(this.parent.responseType, this.parent.accountId, this.parent.mailboxId, this.parent.messageId, this.parent.context, this.parent.controller);
    }
}
