/*
 * Drives printing for PrintMailHelper: once the WebView finishes loading a page, it hands the view
 * to helper.doPrint and then clears helper.webView. Returning false from shouldOverrideUrlLoading
 * lets the WebView load every URL itself.
 */
package com.htc.android.mail.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

/**
 * WebViewClient that prints the page once it has finished loading.
 */
class PrintWebViewClient extends WebViewClient {
    final ReadScreenUtil.PrintMailHelper helper;

    PrintWebViewClient(ReadScreenUtil.PrintMailHelper printMailHelper) {
        helper = printMailHelper;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        
        if(MailSettings.DEBUG)Logger.info("PrintMailTask", "page finished loading " + url);
        helper.doPrint(view);
        helper.webView = null;
    }
}
