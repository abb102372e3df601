/*
 * Routes JavaScript console output from the mail web view into the debug log, as the message text
 * followed by its line number.
 */
package com.htc.android.mail.read;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

/**
 *	Customized ChromeClient that handle JavaScript console messages
 *   and writes the messages into the debug log.
 *
 */
class ConsoleLogChromeClient extends WebChromeClient {

	final MailThreadWebView webView; 
	
	ConsoleLogChromeClient(MailThreadWebView webView) {
		super();
		this.webView = webView;
	}
	
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String messageStr = "Console: " + consoleMessage.message() + 
        		" Line: " + consoleMessage.lineNumber();

        if (MailSettings.debugLog) {
            Logger.debug("MailThreadWebView", messageStr);
        }
        
        // Returning true marks the message as handled, so WebView does not log it again itself.
        // This holds even when debug logging is off and nothing is written.
        return true;
    }
}
