/*
 * Posted by setComposingText when no spell check is running: switches a live, non-cancelled
 * compose activity to tab 2, then marks the web view non-editable whatever the activity state.
 */
package com.htc.android.mail.compose;

import com.htc.android.mail.ComposeActivity;

class FinishSpellCheckRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    FinishSpellCheckRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        ComposeActivity activity = connection.activityRef.get();
        if(activity != null && !activity.isFinishing() && !activity.cancelled)
            activity.setCurrentTab(2);
        connection.webView.setEditable(false);
    }
}
