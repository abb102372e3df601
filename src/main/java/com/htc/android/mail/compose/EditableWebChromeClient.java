/*
 * Routes each JavaScript console message from the compose editor web view, with its source line
 * number, to the mail debug log. It returns true so WebView treats the message as handled and does
 * not log it again.
 */
package com.htc.android.mail.compose;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.htc.android.mail.DeviceUtils;

class EditableWebChromeClient extends WebChromeClient {

    final EditableWebView editor;

    EditableWebChromeClient(EditableWebView editor) {
        super();
        this.editor = editor;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        DeviceUtils.log("EditableWebView", "onConsoleMessage> Line: " + consoleMessage.lineNumber() + ", Console: ",consoleMessage.message());
        return true;
    }
}
