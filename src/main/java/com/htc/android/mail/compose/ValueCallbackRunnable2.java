/*
 * Same UI-thread plain-text query as ValueCallbackRunnable, posted by sendKeyEvent with a
 * KeyWordCallback after an Enter key-down.
 */
package com.htc.android.mail.compose;

import android.webkit.ValueCallback;

class ValueCallbackRunnable2 implements Runnable {
    final EditableWebViewInputConnection connection;
    final ValueCallback cb;

    ValueCallbackRunnable2(EditableWebViewInputConnection inputconnection,ValueCallback callback) {
        connection = inputconnection;
        cb = callback;
        
    }

    @Override
    public void run() {
        connection.webView.getPlainText(cb);
    }
}
