/*
 * Runnable that, when canForward is set, deletes the message with id draftId and closes the temp
 * cursor with false; otherwise it only logs.
 */
package com.htc.android.mail;

class RemoveTempMessageRunnable implements Runnable {
    final ComposeActivity activity;

    RemoveTempMessageRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.canForward) {
            activity.deleteMessage(activity.draftId);
            activity.closeTempCursor(false);
        }
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "finish RemoveTempMessageThread>");
    }
}
