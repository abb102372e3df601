/*
 * One-shot idle handler that makes the body editor editable again through the owning
 * SearchDismissListener's activity; returning false removes it after this run.
 */
package com.htc.android.mail;

import android.os.MessageQueue;

class SearchDismissIdleHandler implements MessageQueue.IdleHandler {
    final SearchDismissListener outer;

    SearchDismissIdleHandler(SearchDismissListener outer) {
        this.outer = outer;
    }

    @Override
    public boolean queueIdle() {
        outer.activity.bodyEditor.setEditable(true);
        return false;
    }

}
