/*
 * Posted on an Enter key-down; re-applies automatic text direction, then marks the compose web
 * view non-editable, on the UI thread.
 */
package com.htc.android.mail.compose;

class ResetEditorRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    ResetEditorRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        connection.webView.adjustAutoDirection();
        connection.webView.setEditable(false);
    }
}
