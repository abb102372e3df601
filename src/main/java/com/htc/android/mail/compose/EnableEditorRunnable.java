/*
 * Posted on a Delete key-down; makes the compose web view editable again on the UI thread.
 */
package com.htc.android.mail.compose;

class EnableEditorRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    EnableEditorRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        connection.webView.setEditable(true);
    }
}
