/*
 * Runs on the UI thread after a non-empty commit: it switches a still-live, non-cancelled compose
 * activity to tab 0, then re-applies automatic text direction and marks the web view non-editable
 * whatever the activity state.
 */
package com.htc.android.mail.compose;

import com.htc.android.mail.ComposeActivity;

class CommitTextRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    CommitTextRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        ComposeActivity composeactivity = connection.activityRef.get();

        if(composeactivity != null && !composeactivity.isFinishing() && !composeactivity.cancelled) {
            composeactivity.setCurrentTab(0);
        }
        connection.webView.adjustAutoDirection();
        connection.webView.setEditable(false);
    }
}
