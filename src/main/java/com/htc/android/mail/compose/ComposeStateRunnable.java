/*
 * Posted by sendKeyEvent for every key event; switches the compose activity to tab 0, and does
 * nothing once the weak reference is cleared or the activity is finishing or cancelled.
 */
package com.htc.android.mail.compose;

import com.htc.android.mail.ComposeActivity;

class ComposeStateRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    ComposeStateRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        ComposeActivity activity = connection.activityRef.get();
        if(activity != null && !activity.isFinishing() && !activity.cancelled)
            activity.setCurrentTab(0);
    }
}
