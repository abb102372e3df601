/*
 * When the dialog is dismissed, clears the body editor and hides the keyboard unless the action is
 * forward or the editor is read-only. isSigned is reset in every case.
 */
package com.htc.android.mail;

import android.content.DialogInterface;
import android.os.Looper;

class SearchDismissListener implements DialogInterface.OnDismissListener {
    final ComposeActivity activity;

    SearchDismissListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (DebugFlags.verboseCharsetLog) Logger.debug("ComposeActivity", "mFromSearchSvrDismissListener> "
                + activity.action + ", " + activity.bodyEditor.isReadOnly() + ", " + activity.isSigned);
        if (!"forward".equals(activity.action) && !activity.bodyEditor.isReadOnly()) {
            activity.bodyEditor.clear();
            activity.bodyEditor.hideKeyboard();
            // setEditable(true) is deferred until the current thread's queue goes idle, after the
            // messages already queued have been handled.
            Looper.myQueue().addIdleHandler(new SearchDismissIdleHandler(this));
        }
        activity.isSigned = false;
    }

}
