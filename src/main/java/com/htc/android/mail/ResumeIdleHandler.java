/*
 * Idle handler that runs once its message queue goes idle. It tells MailService the UI has resumed
 * and then broadcasts the fragment's hostIntent.
 */
package com.htc.android.mail;

import android.os.MessageQueue;

import com.htc.android.mail.mailservice.MailService;

class ResumeIdleHandler implements MessageQueue.IdleHandler {
    final MailListFragment owner;
    ResumeIdleHandler(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public boolean queueIdle() {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "onResume, post to idle>>");

        MailService.onUiResumed(owner.appContext);
        owner.broadcast(owner.hostIntent);

        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "onResume, post to idle<<");

        // Returning false removes the handler after this run, so the work happens once per
        // registration.
        return false;
    }
};
