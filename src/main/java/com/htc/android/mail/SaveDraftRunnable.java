/*
 * Runnable that saves the mail with mode 1 and reports the new message id, together with
 * attachPath, to the account callback, all between setSaving(true) and setSaving(false).
 */
package com.htc.android.mail;

class SaveDraftRunnable implements Runnable {
    final ComposeActivity activity;

    SaveDraftRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (DebugFlags.debugLog) Logger.info("ComposeActivity", "start saveDraft runnable");
        try {
            activity.setSaving(true);
            long newMsgId = activity.saveMail(1,
                    null);
            activity.accountCallback.onMailboxUpdate(activity.attachPath, newMsgId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the saving flag is cleared even when saveMail or the callback
            // throws; exceptions are printed, not rethrown.
            activity.setSaving(false);
        }
        if (DebugFlags.debugLog) Logger.info("ComposeActivity", "finish saveDraft runnable");
    }
}
