/*
 * Web view client for the compose body editor. It blocks all in-page navigation, and after each
 * page load it runs a fixed setup sequence on the ComposeWebView, then wires the content-change
 * callback and enables network and image loading.
 */
package com.htc.android.mail;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SpellCheckUtils;
import com.htc.android.mail.util.ListItemUtil;

class EditorWebViewClient extends WebViewClient {
    final ComposeActivity activity;

    EditorWebViewClient(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true marks the URL as handled, so clicking a link never navigates the editor
        // away from the message.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "mWebViewClient: onPageFinished");
        ((ComposeWebView) view).undo();
        ((ComposeWebView) view).clearFormatting();
        float scale = view.getScale();
        // All four ratios come from the zoom scale in effect when loading finishes, so the padding
        // and font scale follow that zoom.
        float fontScale = ComposeUtil.getHeightRatio(activity.appContext, scale);
        float left = ComposeUtil.getWidthRatio(activity.appContext, scale);
        float right = ComposeUtil.getMarginRatio(activity.appContext, scale);
        float bottom = ComposeUtil.getPaddingRatio(activity.appContext, scale);
        ((ComposeWebView) view).setPadding(fontScale, left, right, bottom);
        ((ComposeWebView)view).setAutoDirection(true);
        ((ComposeWebView) view).adjustAutoDirection();
        ((ComposeWebView) view).setFontScale(fontScale);
        ((ComposeWebView) view).setTextSelectionColor(ListItemUtil.getTextSelectionColor(activity));
        ((ComposeWebView) view).redo();
        ((ComposeWebView) view).cut();
        ((ComposeWebView) view).copy();
        ((ComposeWebView) view).setSpellCheckStyle(SpellCheckUtils.getSuggestionUnderlineColor(
                activity));
        ((ComposeWebView) view).toggleSpellCheck();
        // selectAll runs only when the static ComposeUtil.sShowHeader flag is set.
        if (ComposeUtil.sShowHeader)
            ((ComposeWebView) view).selectAll();
        ((ComposeWebView) view).setOnContentChangedListener(activity.pickerCallback);
        // These settings change on the activity's bodyEditText rather than on the view argument,
        // and only after the page has finished loading.
        activity.bodyEditText.getSettings().setBlockNetworkLoads(false);
        activity.bodyEditText.getSettings().setLoadsImagesAutomatically(true);
    }

}
