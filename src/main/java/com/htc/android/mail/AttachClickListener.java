/*
 * Handles the attach button: it first asks the compose activity for read access to external
 * storage, and goes on to the attachment action only when that check passes.
 */
package com.htc.android.mail;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

class AttachClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    AttachClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (DebugFlags.verboseCharsetLog) Logger.debug("ComposeActivity", "mAttachListener click>");
        ComposeActivity.AddAttachmentsRunnable runnable = new ComposeActivity.AddAttachmentsRunnable(activity, 12);
        // An AddAttachmentsRunnable built with code 12 is passed to requestPermission with request
        // code 3; a false return ends the click here and skips handleAttachmentAction.
        if (!activity.requestPermission(
                new WeakReference<Activity>(activity),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                3,
                runnable)) {
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "Return, doesn't have permision:" + Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        activity.handleAttachmentAction();
    }

}
