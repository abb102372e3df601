/*
 * Posted by deleteSurroundingText to make the compose web view editable again on the UI thread.
 */
package com.htc.android.mail.compose;

class ShowEditorRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    
    ShowEditorRunnable(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void run() {
        connection.webView.setEditable(true);
    }
}
