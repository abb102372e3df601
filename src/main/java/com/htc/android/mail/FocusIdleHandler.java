/*
 * Idle handler that gives focus to the body editor once the message queue goes idle; returning
 * false removes it after this single run.
 */
package com.htc.android.mail;

import android.os.MessageQueue;

class FocusIdleHandler implements MessageQueue.IdleHandler {
    final ComposeActivity activity;

    FocusIdleHandler(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean queueIdle() {
        activity.bodyEditText.requestFocus();
        activity.bodyEditText.requestEditorFocus();
        return false;
    }

}
