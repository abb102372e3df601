/*
 * Handles page and link events for the mail thread WebView; the callbacks cast it to
 * MailThreadWebView to reach its MailThreadListView. onPageStarted clears the list's page-finished
 * flag and onPageCommitVisible sets it again. onPageCommitVisible then runs a
 * PageFinishedJsOperation at once if the view is ready for script, or hands it to the view to run
 * later. Link clicks are routed by scheme, and anything not handled in-app is sent as an
 * ACTION_VIEW intent from the weakly held activity.
 */
package com.htc.android.mail.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.PatternProvider;
import com.htc.android.mail.read.ActionPickerManager;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.read.MailThreadListView;
import com.htc.android.mail.read.MailThreadWebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.regex.Matcher;

public class MailWebViewClient extends WebViewClient {

    private static String LOG_TAG = "MailWebViewClient";

    /**
     * Each link click checks that this activity still exists and is not finishing before using it.
     */
    private WeakReference<Activity> activityRef;
    private ActionPickerManager threadHelper;
    
    public MailWebViewClient(WeakReference<Activity> activityRef, AppBackgrounds.CallbackRegistrar cr) {
        this.activityRef = activityRef;
        this.threadHelper = new ActionPickerManager(cr);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "onPageStarted>" + url);
        MailThreadWebView webView = (MailThreadWebView) view;
        MailThreadListView listview = webView.getListView();
        // During a rotation reload the flag is left alone; onPageCommitVisible later clears the
        // reload flag.
        if (listview != null && !webView.isRotateReloading()) {
            listview.setIsPageFinished(false);
        }
    }

    @Override
    public void onPageFinished (WebView view, String url) {
        super.onPageFinished(view, url);
    }
    
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        MailThreadWebView webView = (MailThreadWebView) view;
        
        if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "onPageCommitVisible>" + url  + ", isReadyRunJS: "+ webView.isWebViewReady());
        
        MailThreadListView listview = webView.getListView();
        if (listview != null) {
            listview.setIsPageFinished(true);
        }
        if (webView.isRotateReloading()) {
            webView.setRotateReloading(false);
        }
        
        // The first commit is the initial blank page. It only clears its flag and skips the script
        // and render-complete steps.
        if(webView.isInitialBlankContent())
        {
            if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "    => initial about:blank");
            
            webView.setIsInitialBlankContent(false);
        }
        else
        {
            final PageFinishedJsOperation jsCheckAndOperation = 
                    new PageFinishedJsOperation(webView, listview);
            
            // If the view is not yet ready for script, the operation is parked on the view to run
            // later rather than being run now.
            if (webView.isWebViewReady()) {
                jsCheckAndOperation.run();
            } else {
                webView.setPageFinishedJSRunnable(jsCheckAndOperation);
            }
    
            if (webView.isFirstLaunch()) {
                webView.setIsFirstLaunch(false);
            }
            webView.onRenderComplete();
        }
    }
    
    /**
     * Calls setCopyCompleteShowToast first, then asks the page script to check the expanded
     * message. For message id 17 it loads "javascript:checkBodyTagBackground(17);". The script
     * step is skipped when there is no list, adapter or expanded item.
     */
    public static class PageFinishedJsOperation implements Runnable {
        MailThreadWebView webView;
        MailThreadListView listView;
        
        public PageFinishedJsOperation(MailThreadWebView webView, MailThreadListView listView) {
            this.webView = webView;
            this.listView = listView;
        }
        
        @Override
        public void run() {
            if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "PageFinishedJSOperation run");
            MailThreadWebView.setCopyCompleteShowToast(webView);
            
            if ( listView == null ) {
                return;
            }
            final MailThreadAdapter adapter= listView.getMailThreadAdapter();
            if( adapter!=null )
            {
                final ReadScreenUtil.MessageData data = adapter.getItemByItemId( adapter.getExpandedItemId() );
                
                if (data!=null) {
                    webView.loadUrl("javascript:checkBodyTagBackground(" + data.messageId + ");");
                }
            }
        }
    }
    
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // Passes both the old and new scale on to the view's dispatchOverlayScroll.
        MailThreadWebView webview = (MailThreadWebView) view;
        webview.dispatchOverlayScroll(oldScale, newScale);
    }
    
    /**
     * Returns the adapter's expanded message. It returns null at the first missing link among view
     * type, list view, adapter and item, and it checks the type before casting.
     */
    private ReadScreenUtil.MessageData getCurrentThreadData(WebView view)
    {
        ReadScreenUtil.MessageData data = null;
        
        if (!(view instanceof MailThreadWebView)) {
            if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "webview is not MailThreadWebView");
        } else {
            MailThreadWebView mtWebView = (MailThreadWebView) view;
            MailThreadListView mtListView = mtWebView.getListView();
            MailThreadAdapter mtAdapter = null;
            if (mtListView == null) {
                if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "listView is null");
            } else {
                mtAdapter = mtListView.getMailThreadAdapter();
                if (mtAdapter == null) {
                    if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "adapter is null");
                } else {
                    data = mtAdapter.getExpandedItem();
                    if (data == null) {
                        if (DebugFlags.debugLog) Logger.debug(LOG_TAG,"data is null, itemId: " + mtAdapter.getExpandedItemId());
                    }
                }
            }
        }
        
        return data;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // false lets the WebView load the URL itself; true means the click was handled here.
        boolean rtn = false; // keep default, return false
        
        if (DebugFlags.featureFlagB) Logger.verbose(LOG_TAG, "shouldOverrideUrlLoading:" + url);
        final Activity activity = activityRef.get();
        // With no live activity, nothing is started and false is returned.
        if( activity != null && !activity.isFinishing() )
        {
            // Schemes are tested on the lowercased copy, but values are cut from the original url,
            // so their case survives. Example: "tel:%2B123" gives "+123" after Uri.decode.
            String urllower = url.toLowerCase();
            if (urllower.startsWith(WebView.SCHEME_TEL)) {
                if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "startsWith(WebView.SCHEME_TEL)");
                String phoneNumber = url.substring(WebView.SCHEME_TEL.length());
                phoneNumber = Uri.decode(phoneNumber);
                ReadScreenUtil.MessageData data = getCurrentThreadData(view);
                threadHelper.showActionPicker(activity, com.htc.lib1.cc.widget.a.a_2.d.PHONE_NUMBER, phoneNumber, url, data);
                rtn = true;
            } else if (urllower.startsWith(WebView.SCHEME_MAILTO)) {
                if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "startsWith(WebView.SCHEME_MAILTO)");
                String email = url.substring(WebView.SCHEME_MAILTO.length());
                email = Uri.decode(email);
                ReadScreenUtil.MessageData data = getCurrentThreadData(view);
                threadHelper.showActionPicker(activity, com.htc.lib1.cc.widget.a.a_2.d.EMAIL, email, url, data);
                rtn = true;
            } else if (urllower.startsWith(WebView.SCHEME_GEO)) {
                if (DebugFlags.debugLog) Logger.debug(LOG_TAG, "startsWith(WebView.SCHEME_GEO)");
                // URLDecoder also turns + into a space. If decoding throws, the picker gets the
                // still-encoded string.
                String geo = url.substring(WebView.SCHEME_GEO.length());
                try {
                    geo = URLDecoder.decode(geo, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    if (DebugFlags.debugLog) Logger.warn(LOG_TAG, "decode Geo URI UnsupportedEncodingException");
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    if (DebugFlags.debugLog) Logger.warn(LOG_TAG, "decode Geo URI IllegalArgumentException");
                    e.printStackTrace();
                } catch (Exception e) {
                    if (DebugFlags.debugLog) Logger.warn(LOG_TAG, "decode Geo URI exception");
                    e.printStackTrace();
                }
                threadHelper.showPicker(activity, com.htc.lib1.cc.widget.a.a_2.d.ADDRESS, geo);
                rtn = true;
            } else if (!urllower.startsWith("vnd.youtube:")
                    && !urllower.startsWith("rtsp:")
                    && !urllower.trim().equals("")) {
                
                // vnd.youtube:, rtsp: and blank URLs skip this branch and go straight to the
                // intent. Others need a host from getUrlHost: an empty host or "email" consumes
                // the click by returning true so nothing loads, while any other host has the URL
                // normalized by guessUrl first.
                String host = getUrlHost(url);
                
                if (DebugFlags.featureFlagB) Logger.verbose(LOG_TAG, "urlHost = " + host);
                
                if (!TextUtils.isEmpty(host) && !"email".equals(host)) {
                    url = URLUtil.guessUrl(url);
                } else {
                    return true;
                }
            } 

            if (!rtn) {
                // startActivityIfNeeded returns false when the current activity is the best match,
                // and the WebView then loads the URL; -1 requests no result.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                
                try {
                    if (activity.startActivityIfNeeded(intent, -1)) {
                        rtn = true;
                    }
                } catch (ActivityNotFoundException ex) {
                    // With no app to handle the URL, loading falls back to the WebView itself.
                    rtn = false;
                }
            }
        }
        
        return rtn;
    }    
    
    /**
     * Returns group 3 of the PatternProvider match, or "" for empty input, a non-matching URL or
     * an absent group.
     */
    private String getUrlHost(String uri) {
        String host = "";
        
        if (TextUtils.isEmpty(uri)) {
            return host;
        }
        
        Matcher matcher = PatternProvider.getInstance().getPattern(21, 2).matcher(uri);
        if (matcher.matches()) {
            host = matcher.group(3);
            if (host != null) {
                return host;
            }
        }
        
        return host;
    }
}
