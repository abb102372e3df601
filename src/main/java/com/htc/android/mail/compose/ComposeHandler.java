/*
 * Runs on a Handler for a JavaScriptHelper. For a spell-check result, it scales the position by
 * the web view's zoom, hands the result to the input helper, then clears the spell-check marks. A
 * second message id clears the marks only.
 */
package com.htc.android.mail.compose;

import android.os.Handler;
import android.os.Message;

/**
 * The no-argument Handler constructor binds this handler to the Looper of the thread that creates
 * it.
 */
class ComposeHandler extends Handler {
    final JavaScriptHelper owner;

    ComposeHandler(JavaScriptHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 4321:
            SpellCheckUtils.SpellCheckResult sr = (SpellCheckUtils.SpellCheckResult)msg.obj;
            String suggestions = sr.suggestion;
            int suggestionFlag = sr.start;
            int suggestionCount = sr.flags;
            boolean flagResult = sr.editable;
            // end and count are multiplied by the current scale to give screen pixels; for
            // example, end 100 at scale 1.5 gives left 150.
            int left = (int)(sr.end * owner.webView.getScale());
            int bottom = (int)(sr.count * owner.webView.getScale());
            EditableWebViewInputConnection connection = ((EditableWebView)owner.webView).getInputConnection();
            // Without a connection or input helper the suggestions are dropped, but the marks
            // below are still cleared.
            if (connection != null && connection.getInputHelper() != null) {
                connection.getInputHelper().doSpellCheck(suggestions, true, left, bottom, suggestionFlag, suggestionCount, flagResult, -1, null);
            }
            // no break: the marks are cleared as well
        case 4322:
            owner.cleanUnMark(owner.webView);
            break;
        default:
            break;
        }
    }
}
