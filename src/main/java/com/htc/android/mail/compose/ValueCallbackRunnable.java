/*
 * Runs the web view's plain-text query on the UI thread and hands its result to the given
 * callback; commitText posts it with a WordCheckCallback.
 */
package com.htc.android.mail.compose;

import android.webkit.ValueCallback;

class ValueCallbackRunnable implements Runnable {
    final EditableWebViewInputConnection connection;
    final ValueCallback cb;

    ValueCallbackRunnable(EditableWebViewInputConnection inputconnection,ValueCallback callback) {
        connection = inputconnection;
        cb = callback;
        
    }

    @Override
    public void run() {
        connection.webView.getPlainText(cb);
    }
}
