/*
 * Reacts to edits in the editable web view by flagging appended text, marking the draft changed,
 * and refreshing the smart-command state and the attachment list.
 */
package com.htc.android.mail;

import android.webkit.WebView;

import com.htc.android.mail.compose.EditableWebView;

class EditableContentListener implements EditableWebView.OnContentChangedListener {
    final ComposeActivity activity;

    EditableContentListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContentChanged(WebView webview) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "mEditableWebviewContentChanged:" + activity.hasAppendedText);
        // The flag is set on every change, even when it is already true; the log line above
        // records its earlier value.
        activity.hasAppendedText = true;
        activity.markChanged();
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "onContentChanged:");
        activity.attachmentHolder.adjustSmartCommand();
        activity.attachmentAdapter.notifyChanged();
    }
}
