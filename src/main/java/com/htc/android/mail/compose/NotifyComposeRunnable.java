/*
 * Posted by finishComposingText; switches a compose activity that is still referenced, not
 * finishing and not cancelled to tab 0.
 */
package com.htc.android.mail.compose;

import com.htc.android.mail.ComposeActivity;

class NotifyComposeRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    NotifyComposeRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        ComposeActivity activity = connection.activityRef.get();
        if(activity != null && !activity.isFinishing() && !activity.cancelled)
            activity.setCurrentTab(0);
    }
}
