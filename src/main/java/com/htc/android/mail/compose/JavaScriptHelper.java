/*
 * Connects a WebView-based rich-text mail editor with Java code. Most public methods build a
 * JavaScript snippet as a string and run it with evaluateJavascript. Methods marked
 * @JavascriptInterface are the reverse path: page scripts call them as window.MAILJS for clipboard
 * access, toasts, content URI lookup, RTL detection and click analysis. Results a caller needs
 * come back through ValueCallback wrappers that carry a Message or caller callback, or, for image
 * links, through a wait/notify handoff on this object's monitor. The spell-check scripts share
 * state only through CSS classes on highlight spans, which move between a plain, a modified and a
 * selected variant.
 */
package com.htc.android.mail.compose;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.HtmlUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one context and one WebView. The scripts installed here reach the instance
 * only under the name window.MAILJS, so every callback they make depends on that name.
 */
public class JavaScriptHelper {
    private static final String LOG_TAG = "JavaScriptHelper";
    Context context;
    /**
     * Bundle key under which onContentClick stores the clicked link for the confirmation dialog.
     * It is static and not final, so reassigning it affects every instance and any reader of the
     * bundle.
     */
    static String urlKey = "MYURL";
    WebView webView;
    private ToastUtil toaster;
    /**
     * Limit, counted in characters of HTML markup, that the paste script enforces. The number is
     * copied into the script text when setContentPastedHandler runs, so a later change does not
     * alter a handler already installed in the page.
     */
    private static int maxContentLength = 80000;
    private EditableWebView.OnContentChangedListener contentChangeListener;
    /**
     * Semicolon-terminated list of image links reported by the page. Null means a report is still
     * pending. It is read and written only inside synchronized methods, which keeps
     * requestImageLinks, setWebViewFileLinks and getImageLinks consistent with each other.
     */
    private String fileLinks;
    /**
     * Shared zero-length result returned by splitFileLinks when no link report is available, so
     * callers get an empty array instead of null.
     */
    private static final String[] emptyLinks = new String[0];
    /**
     * Receives the messages that onContentClick posts: code 4322 on every click, and code 4321
     * carrying a SpellCheckUtils.SpellCheckResult.
     */
    private Handler handler = new ComposeHandler(this);
    /**
     * Hook handed to DialogUtil.showDialogFragment when a clicked link needs confirmation. The
     * field is public, so code outside this class can reach the same hook.
     */
    public DialogUtil.AppDialogFragment.DialogHook dialogCallback = new ComposeDialogFactory(this);

    /**
     * Keeps the context for system services, string resources, content queries and the link
     * dialog. Keeps the WebView that commitInput later casts to EditableWebView. The ToastUtil
     * instance is fetched once here and reused by both toast methods.
     */
    public JavaScriptHelper(Context con, WebView w) {
        this.context = con;
        this.toaster = ToastUtil.getInstance(con);
        this.webView = w;

    }

    /**
     * Called from the DOMSubtreeModified listener that setContentChangedListener installs, so it
     * fires on each DOM mutation. It does nothing until a listener has been stored. As a
     * JavaScript interface method it runs on the WebView's bridge thread, not on the UI thread.
     */
    @JavascriptInterface
    public void onContentChanged() {
        if (contentChangeListener != null) {
            contentChangeListener.onContentChanged(this.webView);
        }
    }

    /**
     * Paste scripts call this to read the clipboard. It returns the HTML form of the first primary
     * clip item. It returns an empty string when the clipboard service is missing, no primary clip
     * exists, or the item carries no HTML. A plain-text clip therefore yields "", and the paste
     * script then lets the browser's default paste run.
     */
    @JavascriptInterface
    public String getClipBoard() {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "getClipBoard>");
        }
        String htmlText = "";
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return htmlText;
        }
        if (clipboard.hasPrimaryClip()) {
            // The item count and the item come from two separate getPrimaryClip calls. The null
            // check below guards the second result before getItemAt(0) is used.
            final int itemCount = clipboard.getPrimaryClip().getItemCount();
            if (itemCount > 0) {
                ClipData cd = clipboard.getPrimaryClip();
                if (cd == null) {
                    return htmlText;
                }
                htmlText = cd.getItemAt(0).getHtmlText();
                // A null or empty HTML value becomes "", so the script side sees a string of
                // length 0 rather than null and can safely read .length.
                if (TextUtils.isEmpty(htmlText)) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(LOG_TAG, "getClipBoard> not found data in clipboardManager.");
                    }
                    htmlText = "";
                } else {
                     MailUtils.logValue(LOG_TAG, "getClipBoard> htmlText: ", htmlText);
                }
            }
        }
        return htmlText;
    }

    /**
     * Stores the Java listener, then injects a DOMSubtreeModified listener that calls
     * window.MAILJS.onContentChanged. Each call evaluates addEventListener with a new anonymous
     * function. Calling this twice registers two DOM listeners, and the Java listener then fires
     * twice per change.
     */
    public void setContentChangedListener(WebView view, EditableWebView.OnContentChangedListener listener) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setContentChangedListener>");
        }

        this.contentChangeListener = listener;

        String checkDomChanged = "(function() {\n"
                + "    document.addEventListener('DOMSubtreeModified', function(){\n"
                + "        window.MAILJS.onContentChanged();\n"
                + "    }, false);\n"
                + "})();";
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setContentChangedListener>" + checkDomChanged);
        }
        view.evaluateJavascript(checkDomChanged, null);
    }

    /**
     * Sets contentEditable on the document body so the page becomes editable. The paste, copy,
     * click and spell-check scripts all work on the body's selection, which only exists for typing
     * once the body is editable.
     */
    public void setContentEditable(WebView view) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setContentEditable");
        }
        String makeEditable = "(function() {\n"
                + "    document.body.contentEditable = true;\n"
                + "})();";

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setContentEditable>" + makeEditable);
        }
        view.evaluateJavascript(makeEditable, null);
    }

    /**
     * Installs the page's paste handler. The script is assembled from three parts: a preamble that
     * measures the pasted and existing HTML, the size check in checkMaxLength, and the sanitizing
     * insert in getPastedContent. The parts share local variables by name, so renaming one of them
     * in a single string breaks the assembled function.
     */
    public void setContentPastedHandler(WebView view) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setContentPastedHandler");
        }

        // Rejects a paste when the clipboard HTML alone is over the limit, or when body length
        // minus selected length plus pasted length is. Example: body 70000, selection 5000, paste
        // 20000 gives 85000 > 80000, so a warning toast appears and the handler returns false to
        // cancel the paste.
        final String checkMaxLength = "        if (pastedTextLength > " + maxContentLength
                + " || (bodyTextLength - selectdTextLength + pastedTextLength) > " + maxContentLength + "){\n"
                + "            console.log('[JS] handlepaste> show warning when reach max limit');\n"
                + "            console.log('[JS] handlepaste> pastedTextLength:' + pastedTextLength + ', bodyTextLength:'"
                + " + bodyTextLength + ', selectdTextLength:'" + " + selectdTextLength);\n"
                + "            window.MAILJS.showMaxContentWarning();\n"
                + "            return false; //do not paste\n"
                + "        }\n";

        final String getPastedContent = "        var container = document.createElement(\"div\");\n"
                + "        container.innerHTML = javastring;\n"
                + "        var elems = container.querySelectorAll('img');\n"
                + "        var date = new Date();\n"
                + "        var i = 1;\n"
                + "        for(var e in elems) {\n"
                + "            var element = elems[e];\n"
                + "            if (typeof element != 'undefined' && element != null) {\n"
                + "                // add alt to workaround cannot copy images bug in KK443\n"
                + "                var style = element.alt;\n"
                + "                if (style == null || style.trim().length == 0) {\n"
                + "                    element.alt = 'htcImg_' + date.getTime() + '_' + i;\n"
                + "                }\n"
                + "                // change id to avoid duplicate id when do ImageEditing\n"
                + "                var newId = Math.floor((Math.random() * Math.pow(2,31)) - 1);\n"
                + "                element.id = newId;\n"
                + "            }\n"
                + "        }\n"
                + "        if(" + ComposeUtil.sShowHeader + ") {\n"
                + "            // File uri security check for src tag\n"
                + "            var elems = container.querySelectorAll('*[src*=\"file://\"]');\n"
                + "            for(var e in elems) {\n"
                + "                var element = elems[e];\n"
                + "                if (typeof element != 'undefined' && element != null) {\n"
                + "                    var ss = element.src;\n"
                + "                    if (typeof ss != 'undefined' && ss != null) {\n"
                + "                        console.log('[JS] handlepaste, doSecurityScan.src>' + element.src);\n"
                + "                        if(ss.indexOf(\"/data\") != -1 && (ss.indexOf(\"com.htc.android.mail\") !="
                + " -1)) {\n"
                + "                            if (ss.indexOf(\"app_mail\") == -1) {\n"
                + "                              if (element.removeAttribute) {\n"
                + "                                   element.removeAttribute('src');\n"
                + "                               } else {\n"
                + "                                   element.src = '';\n"
                + "                               }\n"
                + "                            }\n"
                + "                       }\n"
                + "                    }\n"
                + "                }\n"
                + "            }\n"
                + "            // File uri security check for data tag\n"
                + "            var elems = container.querySelectorAll('*[data*=\"file://\"]');\n"
                + "            for(var e in elems) {\n"
                + "                var element = elems[e];\n"
                + "                if (typeof element != 'undefined' && element != null) {\n"
                + "                    var ss = element.data;\n"
                + "                    if (typeof ss != 'undefined' && ss != null) {\n"
                + "                        console.log('[JS] handlepaste, doSecurityScan.data>' + element.data);\n"
                + "                        if(ss.indexOf(\"/data\") != -1 && (ss.indexOf(\"com.htc.android.mail\") !="
                + " -1)) {\n"
                + "                            if (ss.indexOf(\"app_mail\") == -1) {\n"
                + "                                if (element.removeAttribute) {\n"
                + "                                   element.removeAttribute('data');\n"
                + "                               } else {\n"
                + "                                   element.data = '';\n"
                + "                               }\n"
                + "                            }\n"
                +  "                        }\n"
                + "                    }\n"
                + "                }\n"
                + "            }\n"
                + "            // File uri security check for href tag\n"
                + "            var elems = container.querySelectorAll('*[href*=\"file://\"]');\n"
                + "            for(var e in elems) {\n"
                + "                var element = elems[e];\n"
                + "                if (typeof element != 'undefined' && element != null) {\n"
                + "                    var ss = element.href;\n"
                + "                    if (typeof ss != 'undefined' && ss != null) {\n"
                + "                        console.log('[JS] handlepaste, doSecurityScan.href>' + element.href);\n"
                + "                        if(ss.indexOf(\"/data\") != -1 && (ss.indexOf(\"com.htc.android.mail\") !="
                + " -1)) {\n"
                + "                           if (ss.indexOf(\"app_mail\") == -1) {\n"
                + "                               if (element.removeAttribute) {\n"
                + "                                   element.removeAttribute('href');\n"
                + "                               } else {\n"
                + "                                  element.href = '';\n"
                + "                               }\n"
                + "                           }\n"
                + "                       }\n"
                + "                    }\n"
                +  "                }\n"
                + "             }\n"
                + "        }\n"
                + "        javastring = container.innerHTML;\n"
                + "        if(typeof javastring != 'undefined' && javastring != null && javastring.length !== 0) {\n"
                + "            document.execCommand('insertHTML', false, javastring);\n"
                + "            return false; //do not paste\n"
                + "        };\n"
                + "        return true; //do paste\n";

        // Before pasting, walks from the selection anchor up through its ancestors and renames the
        // plain spell-check highlight class to its modified variant. This way, pasting inside a
        // marked word does not keep the red underline. The selected HTML length comes from cloning
        // the first range into a temporary div. Assigning document.body.onpaste replaces any
        // earlier paste handler rather than adding a second one.
        String handlePaste = "(function() {\n"
                + "    function handlepaste(e) {\n"
                + "        // remove spell check tag before paste\n"
                + "        console.log('[JS] handlepaste>');\n"
                + "        var sel = document.getSelection();\n"
                + "        var current = sel.anchorNode;\n"
                + "        while(typeof current != 'undefined' && current != null) {\n"
                + "            if(current.className) {\n"
                + "                if(current.className == 'htc-spellchecker-word-highlight') {\n"
                + "                    current.setAttribute('class', 'htc-spellchecker-word-highlight-modified"
                + "');\n"
                + "                };\n"
                + "            };\n"
                + "            current = current.parentNode;\n"
                + "        }\n"
                + "        // start to paste\n"
                + "        var javastring = window.MAILJS.getClipBoard();\n"
                + "        var pastedTextLength = javastring.length;\n"
                + "        var bodyTextLength = document.body.innerHTML.length;\n"
                + "        var range = sel.getRangeAt(0);\n"
                + "        var selectdTextContainer = document.createElement(\"div\");\n"
                + "        selectdTextContainer.appendChild(range.cloneContents());\n"
                + "        var selectdTextLength = 0;\n"
                + "        if( typeof selectdTextContainer != 'undefined' && selectdTextContainer != null && "
                + "selectdTextContainer.innerHTML.length > 0) {\n"
                + "            selectdTextLength = selectdTextContainer.innerHTML.length;\n"
                + "        }\n"
                + checkMaxLength
                + getPastedContent
                + "    }\n"
                + "    document.body.onpaste = handlepaste;\n"
                + "})();";

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setContentPastedHandler>" + handlePaste);
        }

        view.evaluateJavascript(handlePaste, null);
    }

    /**
     * Installs a copy handler. When the copied selection contains mail part images, it swaps their
     * content URIs for file URIs obtained from queryFileUri and writes the resulting HTML to the
     * clipboard itself.
     */
    public void setContentCopyHandler(WebView view) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setContentCopyHandler");
        }

        final String checkCopyContent = "        var sel = document.getSelection();\n"
                + "        var range = sel.getRangeAt(0);\n"
                + "        var isModified = false;\n"
                + "        if (typeof range != 'undefined' && range != null) {;\n"
                + "            var container = document.createElement(\"div\");\n"
                + "            container.appendChild(range.cloneContents());\n"
                + "            var elems = container.querySelectorAll('img');\n"
                + "            for(var e in elems) {\n"
                + "                var element = elems[e];\n"
                + "                if (typeof element != 'undefined' && element != null) {\n"
                + "                    var oldUrl = element.src;\n"
                + "                    if (oldUrl != null && oldUrl.trim().length != 0 && oldUrl.indexOf('"
                + "content://mail/parts/') !=-1) {\n"
                + "                        var newUrl = window.MAILJS.queryFileUri(oldUrl);\n"
                + "                        if (newUrl != null && newUrl.trim().length != 0) {\n"
                + "                            element.src = newUrl;\n"
                + "                            isModified = true;\n"
                + "                        }\n"
                + "                    }\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "        window.MAILJS.showCopyCompleted();\n"
                + "        if (isModified == true) {;\n"
                + "            console.log('[JS] setContentCopyHandler, html: ' + container.innerHTML);\n"
                + "            window.MAILJS.copyToClipboard(container.innerHTML);\n"
                + "            return false; //do not copy\n"
                + "        }\n"
                + "        return true; //do copy\n";

        // Assigning document.body.oncopy replaces any handler installed by an earlier call instead
        // of stacking them.
        String handleCopy = "(function() {\n"
                + "    function handlecopy(e) {\n"
                + checkCopyContent
                + "    }\n"
                + "    document.body.oncopy = handlecopy;\n"
                + "})();";

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setContentCopyHandler>" + handleCopy);
        }

        view.evaluateJavascript(handleCopy, null);
    }

    /**
     * Receives rewritten HTML from the copy script. The clipboard write runs on a new thread named
     * copyToClipboardThread using CopyToClipboardRunnable, so this bridge call returns
     * immediately.
     */
    @JavascriptInterface
    public void copyToClipboard(String html) {
        MailUtils.logValue(LOG_TAG, "copyToClipboard> html: ", html);
        Thread t = new Thread(new CopyToClipboardRunnable(this, html), "copyToClipboardThread");
        t.start();
    }

    @JavascriptInterface
    public String queryFileUri(String contentUri) {
        if (DebugFlags.featureFlagB) {
            Logger.debug(LOG_TAG, "queryFileUri> mContext = " + context + ", source = " + contentUri);
        }
        String fileUri = "";
        if (context == null) {
            return fileUri;
        }

        Cursor cur = null;
        try {
            Uri uri = Uri.parse(contentUri);
            if (!isMailPartUri(uri)) {
                return fileUri;
            }
            cur = context.getContentResolver().query(uri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                // The path is read from the MediaStore DATA column of the first row. A provider
                // without that column gives index -1, and the result stays empty.
                int index = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (index != -1) {
                    String filePath = cur.getString(index);
                    if (DebugFlags.featureFlagB) {
                        Logger.debug(LOG_TAG, "queryFileUri> content uri: " + contentUri + ", file path:" +
                                filePath);
                    }
                    if (!StorageControl.isInAppDataDirectory(context, filePath)) {
                        fileUri = Uri.fromFile(new File(filePath)).toString();
                    }
                }
            }
        } catch (Exception e) {
            // A failure such as an unparsable URI or a provider exception is logged only when
            // debugLog is on. The method then returns the empty string.
            if (DebugFlags.debugLog) {
                Logger.error(LOG_TAG, "catch exception", e);
            }
        } finally {
            // The cursor is closed in finally through DateFormatter.closeCursor, on both the
            // normal and the exception path, including when cur is still null.
            DateFormatter.closeCursor(cur, DebugFlags.debugLog, LOG_TAG, "close queryFileUri io exception");
        }
        return fileUri;
    }

    private static boolean isMailPartUri(Uri uri) {
        if (!"content".equalsIgnoreCase(uri.getScheme()) || !"mail".equals(uri.getAuthority())) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        return segments != null && !segments.isEmpty() && "parts".equals(segments.get(0));
    }

    /**
     * Called by the copy script on each copy event, before it decides whether to take over the
     * copy.
     */
    @JavascriptInterface
    public void showCopyCompleted() {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "showCopyCompleted>");
        }
        if (null != toaster) {
            toaster.showToast(context.getText(R.string.copy2clipboard), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called by the paste script just before it returns false to cancel an oversized paste.
     */
    @JavascriptInterface
    public void showMaxContentWarning() {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "showMaxContentWarning>");
        }
        if (null != toaster) {
            toaster.showToast(context.getText(R.string.warning_reach_max_limit), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Fixes the viewport at scale 1.0 with user scaling off. An existing viewport meta tag gets
     * its content replaced; otherwise a new tag is appended to head. Repeat calls therefore update
     * one tag instead of adding more.
     */
    public void disableAutoZoom(WebView view) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "disableAutoZoom>");
        }

        final String str = "(function() {\n"
                + "    console.log('[JS]disableAutoZoom start: ' + document.head.innerHTML);\n"
                + "    var viewPort = document.querySelector('meta[name=viewport]')\n"
                + "    if (viewPort == null) {"
                + "        var newscript = '<meta name=\"viewport\" content=\"user-scalable=0, initial-scale=1.0,"
                + " maximum-scale=1.0, minimum-scale=1.0\">';\n"
                + "        document.head.innerHTML += newscript;"
                + "    } else {"
                + "        viewPort.setAttribute('content', 'user-scalable=0, initial-scale=1.0, maximum-scale=1.0,"
                + " minimum-scale=1.0');"
                + "    }"
                + "    console.log('[JS]disableAutoZoom end: ' + document.head.innerHTML);\n"
                + "})();";
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "disableAutoZoom>" + str);
        }
        view.evaluateJavascript(str, null);
    }

    /**
     * Colors the text selection through a ::selection style block. Each call appends a new style
     * element to head, so the most recent color wins by CSS source order.
     */
    public void setTextSelectionColor(WebView webView, int color) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setTextSelectionColor>" + color);
        }

        // Masking drops the alpha byte because the CSS value has six hex digits. Example:
        // 0xFF336699 becomes 0x336699 and is formatted as #336699.
        color = 0xFFFFFF & color;
        String colorString = String.format("#%06X", Integer.valueOf(color));

        final String str = "(function() {\n"
                + "    console.log('[JS]setTextSelectionColor start: ' + document.head.innerHTML);\n"
                + "    var newscript = '<style> ::selection {background:" + colorString + ";}</style>';\n"
                + "    document.head.innerHTML += newscript;\n"
                + "    console.log('[JS]setTextSelectionColor end: ' + document.head.innerHTML);\n"
                + "})();";
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setTextSelectionColor>" + str);
        }
        webView.evaluateJavascript(str, null);
    }

    /**
     * Produces the body HTML for sending without changing the document. Every cleanup step runs on
     * a detached copy of the body. The JSON object {bodyHTML} is then passed to HtmlCallback
     * together with the caller's Message.
     */
    public void getHtml(WebView view, Message msg) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "getHTML>");
        }

        // Removes the editing helpers that setHtcImgAlt and the paste handler add to images. Alt
        // values containing the generated-alt marker are removed. Every image id that is present
        // is dropped, so the random editing ids do not appear in the output.
        final String removeIMGCopyAndResizeTag = "    // remove img copy and rezie workaround;\n"
                + "    var elems = container.querySelectorAll('img');\n"
                + "    for(var e in elems) {\n"
                + "        var element = elems[e];\n"
                + "        if (typeof element != 'undefined' && element != null) {\n"
                + "            var style = element.alt;\n"
                + "            if (style != null && style.trim().length != 0 && style.indexOf('"
                + "htcImg') !=-1) {\n"
                + "                if(element.removeAttribute) {\n"
                + "                    element.removeAttribute('alt');\n"
                + "                }\n"
                + "            }\n"
                + "            var id = element.id;\n"
                + "            if (element.id) {\n"
                + "                if(element.removeAttribute) {\n"
                + "                    element.removeAttribute('id');\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "    }\n";

        // Unwraps plain highlight spans: each child is moved in front of the span, the span is
        // removed, and the parent is normalized so adjacent text nodes merge again. Modified spans
        // that carry a style attribute keep the span and lose only the class, which preserves
        // their inline styling. Unstyled modified spans are unwrapped like plain ones.
        final String removeSpellCheckTag = "    // remove spell check tag;\n"
                + "    elems = container.querySelectorAll('.htc-spellchecker-word-highlight"
                + "');\n"
                + "    for(var e in elems) {\n"
                + "        var element = elems[e];\n"
                + "        var pa = element.parentNode;\n"
                + "        while(element.firstChild) pa.insertBefore(element.firstChild, element);\n"
                + "        if(typeof pa != 'undefined') {\n"
                + "            pa.removeChild(element);\n"
                + "            pa.normalize();\n"
                + "        }\n"
                + "    }\n"
                + "    elems = container.querySelectorAll('.htc-spellchecker-word-highlight-modified"
                + "');\n"
                + "    for(var e in elems) {\n"
                + "        var element = elems[e];\n"
                + "        if (typeof element != 'undefined' && element != null) {\n"
                + "            var removeTag = false;\n"
                + "            if (element.hasAttribute && element.removeAttribute) {\n"
                + "                if (element.hasAttribute('style')) {\n"
                + "                    element.removeAttribute('class');\n"
                + "                    removeTag = true;\n"
                + "                }\n"
                + "            }\n"
                + "            if(!removeTag) {\n"
                + "                var pa = element.parentNode;\n"
                + "                while(element.firstChild) pa.insertBefore(element.firstChild, element);\n"
                + "                if(typeof pa != 'undefined') {\n"
                + "                    pa.removeChild(element);\n"
                + "                    pa.normalize();\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "    }\n";

        // Sets dir to rtl or ltr on each div, based on isAlignRightCharacter applied to the div's
        // trimmed text. A div with empty or whitespace-only text gets ltr. The check uses
        // textContent, which includes nested divs, so an outer div follows the first deciding
        // character of its whole subtree.
        final String setAlignRightCharacterAttr = "    // set RTL for arabic and herbert input;\n"
                + "    elems = container.querySelectorAll('div');\n"
                + "    for(var e in elems) {\n"
                + "        var element = elems[e];\n"
                + "        if (typeof element != 'undefined' && element != null) {\n"
                + "            var isRTL = false;\n"
                + "            if (element.textContent) {\n"
                + "                var textContent = element.textContent;\n"
                + "                if(textContent != null && textContent.length > 0) {\n"
                + "                    var trimContent = textContent.trim();\n"
                + "                    if(trimContent != null && trimContent.length > 0) {\n"
                + "                        isRTL = window.MAILJS.isAlignRightCharacter(trimContent);\n"
                + "                    }\n"
                + "                }\n"
                + "            }\n"
                + "            if(element.setAttribute) {\n"
                + "                if(isRTL) {\n"
                + "                    element.setAttribute('dir', 'rtl');\n"
                + "                } else {\n"
                + "                    element.setAttribute('dir', 'ltr');\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "    }\n";

        // The body markup is wrapped in an extra div inside the container. The returned bodyHTML
        // therefore starts with that wrapper div, and the dir step also applies to it.
        String getHTML = "(function() {\n"
                + "    var result = {};\n"
                + "    console.log('[JS]getHTML start!');\n"
                + "    var container = document.createElement(\"div\");\n"
                + "    container.innerHTML = '<div>' + document.body.innerHTML + '</div>';\n"
                + removeIMGCopyAndResizeTag
                + removeSpellCheckTag
                + setAlignRightCharacterAttr
                + "    result.bodyHTML = container.innerHTML;\n"
                + "    console.log('[JS]getHTML end!');\n"
                + "    return result;"
                + "})();";
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "getHTML>" + getHTML);
        }
        // evaluateJavascript delivers the returned object to HtmlCallback as a JSON string,
        // asynchronously on the UI thread.
        HtmlCallback callback = new HtmlCallback(this, msg);
        view.evaluateJavascript(getHTML, callback);
    }

    /**
     * Decides direction from the first character that is neither a digit nor punctuation, as
     * judged by HtmlUtils. Example: "12abc" skips 1 and 2 and decides by 'a' through isRtlChar. A
     * string made only of digits and punctuation, an empty string or null gives false. The bridge
     * call is made for each div during getHtml.
     */
    @JavascriptInterface
    public boolean isAlignRightCharacter(String htmlText) {
        boolean isRTL = false;
        if (htmlText != null) {
            char[] textChar = htmlText.toCharArray();
            if (textChar != null && textChar.length > 0) {
                if (HtmlUtils.isDigitChar(textChar[0]) || HtmlUtils.isPunctuationChar(textChar[0])) {
                    // skip leading digits and punctuation, the first other character decides
                    for (int i = 1; i < textChar.length; i++) {
                        if (HtmlUtils.isDigitChar(textChar[i]) || HtmlUtils.isPunctuationChar(textChar[i])) {
                            continue;
                        } else {
                            isRTL = HtmlUtils.isRtlChar(textChar[i]);
                            break;
                        }
                    }
                } else {
                    isRTL = HtmlUtils.isRtlChar(textChar[0]);
                }
            }
        }

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "isRTL>  htmlText: " + htmlText + ", isRTL: " + isRTL);
        }
        return isRTL;
    }

    /**
     * Runs document.execCommand(comm, false, value) in the page and discards the result. Both
     * arguments are placed inside single quotes as they are, so a value containing quotes or line
     * breaks must be escaped first, as insertHtml does. A null value becomes the JavaScript
     * literal null. Example: ("bold", null) runs execCommand('bold',false, null).
     */
    public void execCommand(WebView webView, String comm, String value) {
        final String str = "(function() {\n" +
                "    return document.execCommand("+"'"+comm+"',"+"false, ";
        StringBuilder sb = new StringBuilder(str);
        if (value == null) {
            sb.append("null");
        } else {
            sb.append("'"+value+"'");
        }
        sb.append(");\n");
        sb.append("})();");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "execCommand>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Inserts HTML at the caret through execCommand insertHTML after escaping src for a
     * single-quoted JavaScript literal. Null or empty src skips escaping and reaches execCommand
     * unchanged.
     */
    public void insertHtml(WebView webView, ValueCallback<String> cb, String src) {
        if (!TextUtils.isEmpty(src)) {
            // Backslashes are doubled first. Done later, they would also double the backslashes
            // added by the other replacements. Example: it's becomes it\'s, and a newline becomes
            // the two characters \n. U+2028 and U+2029 are escaped because they also end a line
            // inside a JavaScript string literal.
            String src2 = src.replace("\\", "\\\\").replace("\'", "\\\'").replace("\n", "\\n").replace("\r", "\\r")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(LOG_TAG, "insertHTML> src:" + src + ", src2: " + src2);
            }
            src = src2;
        }
        execCommand(webView, "insertHTML", src);
    }

    /**
     * Points the element with the given id at a new source. nodeId is placed in single quotes and
     * filePath in double quotes. If no element has that id, node is null and the script stops with
     * a TypeError, leaving the page unchanged.
     */
    public void setImageSrc(WebView view, String nodeId, String filePath) {
        final StringBuilder sb = new StringBuilder();
        sb.append("(function() {\n");
        sb.append("    var nodeId = '" + nodeId + "';\n");
        sb.append("    var node = document.getElementById(nodeId);\n");
        sb.append("    node.src = \"" + filePath + "\";\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setImageSrc>" + sb.toString());
        }
        view.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Converts on-screen pixel sizes to page units by dividing by the WebView scale, truncating
     * toward zero. Example: 300 x 150 at scale 1.5 gives width 200 and height 100. These are then
     * written as attributes through two separate scripts.
     */
    public void setImageSize(WebView webView, String nodeId, int vWidth, int vHeight) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setImageSize>vHeight: " + vHeight + ", vWidth: " + vWidth);
        }
        float scale = webView.getScale();
        vWidth = (int) (vWidth / scale);
        vHeight = (int) (vHeight / scale);

        setNodeAttribute(webView, nodeId, "width", "" + vWidth);
        setNodeAttribute(webView, nodeId, "height", "" + vHeight);
    }

    /**
     * Writes one attribute on the element with the given id. First, any inline style declaration
     * whose text matches key is removed, so CSS does not override the attribute. The match uses
     * String.search, so key acts as a regular expression and partial matches count. Example: style
     * "width:100px;border:0" with key width becomes "border:0;" and then width="value" is set. A
     * style "max-width:10px" would also be removed.
     */
    public void setNodeAttribute(WebView view, String nodeId, String key, String value) {
        final StringBuilder sb = new StringBuilder();
        sb.append("(function() {\n");
        sb.append("    var nodeId = '" + nodeId + "';\n");
        sb.append("    var key = '" + key + "';\n");
        sb.append("    var value = '" + value + "';\n");
        sb.append("    var node = document.getElementById(nodeId);\n");
        sb.append("    // remove style attr if redundancy key exist.\n");
        sb.append("    var attr = node.getAttribute('style');\n");
        sb.append("    if (typeof attr != 'undefined' && attr != null) {\n");
        sb.append("        var attrs = attr.split(';');\n");
        sb.append("        var newAttr = '';\n");
        sb.append("        for (e in attrs) {\n");
        sb.append("            var element = attrs[e];\n");
        sb.append("            if (element.search(key) >= 0) {\n");
        sb.append("                console.log('[JS]setNodeAttribute> remove: ' + element);\n");
        sb.append("            } else if (element.length > 0) {\n");
        sb.append("                newAttr = newAttr + element + ';';\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("    node.setAttribute('style', newAttr);\n");
        sb.append("    node.setAttribute(key, value);\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setNodeAttribute>" + sb.toString());
        }
        view.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Reads the bounding rectangle of the element with the given id, in viewport CSS pixels, as
     * {imageRectLeft, Top, Right, Bottom}. ImageRectCallback receives this JSON together with the
     * WebView and the caller's Message.
     */
    public void getImageNodeRect(WebView webView, String nodeId, Message msg) {
        final StringBuilder sb = new StringBuilder();
        sb.append("(function() {\n");
        sb.append("    var result = {};\n");
        sb.append("    var nodeId = '" + nodeId + "';\n");
        sb.append("    var node = document.getElementById(nodeId);\n");
        sb.append("    console.log('[JS]getImageNodeRect = ' + node.getBoundingClientRect());\n");
        sb.append("    var rect  = node.getBoundingClientRect();\n");
        sb.append("    result.imageRectLeft = rect.left;\n");
        sb.append("    result.imageRectTop = rect.top;\n");
        sb.append("    result.imageRectRight = rect.right;\n");
        sb.append("    result.imageRectBottom = rect.bottom;\n");
        sb.append("    return result;\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "getImageNodeRect>" + sb.toString());
        }
        ImageRectCallback callback = new ImageRectCallback(this, webView, msg);
        webView.evaluateJavascript(sb.toString(), callback);
    }

    /**
     * Locates the caret for the caller and returns {rectBottom, rectLeft} to RectResultCallback
     * along with the Message.
     */
    public void requestCursorPosition(WebView webView, Message msg) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "requestCursorPosition>");
        }

        // In the common case, the first client rect of the selection range gives the caret
        // position directly. A collapsed caret in an empty table cell has no rects. The script
        // then climbs from the range's start container. Reaching body returns the start
        // container's offsetTop minus scrollTop plus its clientHeight. Non-cell ancestors only
        // raise the running offsetTop and clientHeight maxima. The first table cell with rects
        // gives left = cell left - scrollLeft and bottom = cell top + offsetTop - scrollTop +
        // clientHeight, or 0 when clientHeight is 0.
        final String getCursorRect = "(function() {\n"
                + "    var result = {};\n"
                + "    var sel = document.getSelection();\n"
                + "    var range = sel.getRangeAt(0);\n"
                + "    var rects = range.getClientRects();\n"
                + "    if(rects.length > 0) { // for general case\n"
                + "        console.log('[JS]requestCursorPosition 1, rectBottom: ' + rects[0].bottom + ', rectLeft: ' +"
                + " rects[0].left);\n"
                + "        result.rectBottom = rects[0].bottom;\n"
                + "        result.rectLeft = rects[0].left;\n"
                + "        return result;\n"
                + "    } else { // for enter/delete in table with empty string\n"
                + "        var scrollLeft = document.body.scrollLeft;\n"
                + "        var scrollTop = document.body.scrollTop;\n"
                + "        var container = range.startContainer;\n"
                + "        var offsetLeft = container.offsetLeft;\n"
                + "        var offsetTop = container.offsetTop;\n"
                + "        var clientHeight = container.clientHeight;\n"
                + "        while(typeof container != 'undefined' && container != null) {\n"
                + "            container = container.parentElement;\n"
                + "            console.log('[JS]requestCursorPosition 2, container type: ' +"
                + " Object.prototype.toString.call(container) + ', offsetTop: ' + container.offsetTop + ', clientHeight:"
                + " ' + container.clientHeight);\n"
                + "            if (Object.prototype.toString.call(container) == '[object HTMLBodyElement]') {\n"
                + "                // not found table, directly return selected range information\n"
                + "                console.log('[JS]requestCursorPosition 4, offsetTop: ' + range.startContainer.offsetTop"
                + " + ', scrollTop: ' + scrollTop + ', clientHeight: ' + range.startContainer.clientHeight + ', offsetLeft:"
                + " ' + range.startContainer.offsetLeft + ', scrollLeft: ' + scrollLeft);\n"
                + "                result.rectBottom = range.startContainer.offsetTop - scrollTop +"
                + " range.startContainer.clientHeight;\n"
                + "                result.rectLeft = range.startContainer.offsetLeft - scrollLeft ;\n"
                + "                return result;\n"
                + "            }\n"
                + "            if (Object.prototype.toString.call(container) != '[object HTMLTableCellElement]') {\n"
                + "                // find an appropriate cursor position from macroscopic HTML tag\n"
                + "                if(offsetTop < container.offsetTop) {\n"
                + "                    offsetTop = container.offsetTop;\n"
                + "                }\n"
                + "                if(clientHeight < container.clientHeight) {\n"
                + "                    clientHeight = container.clientHeight;\n"
                + "                }\n"
                + "                continue;\n"
                + "            }\n"
                + "            rects = container.getClientRects();\n"
                + "            if(rects.length > 0) {\n"
                + "                console.log('[JS]requestCursorPosition 3, top: ' + rects[0].top + ', rectLeft: ' +"
                + " rects[0].left + ', offsetTop: ' + offsetTop + ', scrollTop: '" + " + scrollTop + ', clientHeight: '"
                + " + clientHeight" + " + ', offsetLeft: ' + offsetLeft + ', scrollLeft: ' +"
                + " scrollLeft);\n"
                + "                result.rectLeft = rects[0].left - scrollLeft;\n"
                + "                if(clientHeight > 0) {\n"
                + "                    // for general table case\n"
                + "                    result.rectBottom = rects[0].top + offsetTop - scrollTop + clientHeight;\n"
                + "                } else {\n"
                + "                    // it is rare case which only include pure text without any HTML tag in table\n"
                + "                    result.rectBottom = 0;\n"
                + "                }\n"
                + "                return result;\n"
                + "            }\n"
                + "        };\n"
                + "    };\n"
                + "})();";

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "requestCursorPosition>" + getCursorRect);
        }

        RectResultCallback callback = new RectResultCallback(this, msg);
        webView.evaluateJavascript(getCursorRect, callback);
    }

    /**
     * Stops elements with a negative text-indent from pulling their first line past the body's
     * left margin.
     */
    public void adjustNegativeTextIndent(WebView webView, float bodyMarginLeft) {
        final StringBuilder sb = new StringBuilder();

        sb.append("(function() {\n");
        sb.append("    var textIndentList = document.body.querySelectorAll('*[style*=\"text-indent:\"]');\n");
        sb.append("    var i = 0, count = textIndentList.length\n");
        sb.append("    var body_margin_left = " + bodyMarginLeft + ";\n");
        sb.append("    console.log('adjustNegativeTextIndent, list count: ' + count);\n");
        sb.append("    if (count > 0) {\n");
        sb.append("        for (i = 0; i < count; ++i) {\n");
        sb.append("            var indentE = textIndentList[i];\n");
        sb.append("            var computedStyle = window.getComputedStyle(indentE);\n");
        sb.append("            var value = parseInt(computedStyle.textIndent);\n");
        sb.append("            if (value < 0) {\n");
        sb.append("                var paddingLeft = parseInt(computedStyle.paddingLeft);\n");
        sb.append("                var marginLeft = parseInt(computedStyle.marginLeft);\n");
        sb.append("                // 1. check element marginLeft and its text-indent\n");
        // Step 1 skips elements whose own margin and padding absorb the negative indent. Example:
        // margin 20 + padding 0 + indent -15 = 5 >= 0, so that element stays as it is.
        sb.append("                if (marginLeft + paddingLeft + value >= 0) {\n");
        sb.append("                    continue;\n");
        sb.append("                }\n");
        sb.append("                // 2. at least keep content start from most left side edge\n");
        // Step 2 sums offsetLeft along the offsetParent chain to get the element's page x.
        // Example: offsetLeft 10, padding 0, indent -30, body margin 8 gives 10 + 0 - 30 = -20 <
        // 8. The indent becomes -(10 + 0 - 8) = -2px, so the first line starts exactly at the body
        // margin.
        sb.append("                var parent = indentE, offsetLeft = 0;\n");
        sb.append("                while (parent) {\n");
        sb.append("                    offsetLeft += parent.offsetLeft;\n");
        sb.append("                    parent = parent.offsetParent;\n");
        sb.append("                }\n");
        sb.append("                if ((offsetLeft + paddingLeft + value) < body_margin_left) {\n");
        sb.append("                    indentE.style.textIndent = (-1) * (offsetLeft + paddingLeft - body_margin_left) +"
                + " 'px';\n");
        sb.append("                    console.log('adjustNegativeTextIndent, offsetLeft: ' + offsetLeft + ', paddingLeft:"
                + " ' + paddingLeft + ', value: ' + value +");
        sb.append(" ', after: ' + indentE.style.textIndent);\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();\n");

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "adjustNegativeTextIndent>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Plain holder for information about an image in a selection. index starts at -1 and the other
     * fields are null until set.
     */
    public static class ImageInfo {
        public int index = -1;
        public String imageId;
        public String imageSrc;
        public Rect imageRect;
    }

    /**
     * Moves the caret to the very top of the document and focuses the body. A new range starts
     * collapsed at the document start. setStartBefore(body) moves its start to just before body,
     * and because the start then lies past the end, the end moves with it, leaving a collapsed
     * caret there.
     */
    public void setCaretPosInBeginning(WebView webView) {
        final StringBuilder sb = new StringBuilder();

        sb.append("(function() {\n");
        sb.append("    var sel = window.getSelection();\n");
        sb.append("    var node = document.body;\n");
        sb.append("    var range = document.createRange();\n");
        sb.append("    range.collapse(true);\n");
        sb.append("    range.setStartBefore(node);\n");
        sb.append("    sel.removeAllRanges();\n");
        sb.append("    sel.addRange(range);\n");
        sb.append("    document.body.focus();\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setCaretPosInBeginning>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Applies the paste handler's image treatment to the images already in the body. An image with
     * no alt gets the generated-alt marker plus the current milliseconds and 1. Every image gets a
     * new random id. getHtml later strips both again.
     */
    public void setHtcImgAlt(WebView webView) {
        final StringBuilder sb = new StringBuilder();

        sb.append("(function() {\n");
        sb.append("    console.log('[JS]setHTCImgALT');\n");
        sb.append("    var elems = document.body.querySelectorAll('img');\n");
        sb.append("    var date = new Date();\n");
        sb.append("    var i = 1;\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            // add alt to workaround cannot copy images bug in KK443\n");
        sb.append("            var style = element.alt;\n");
        sb.append("            if (style == null || style.trim().length == 0) {\n");
        sb.append("               element.alt = 'htcImg_' + date.getTime() + '_' + i;\n");
        sb.append("            }\n");
        sb.append("            // change id to avoid duplicate id when do ImageEditing\n");
        sb.append("            var newId = Math.floor((Math.random() * Math.pow(2,31)) - 1);\n");
        sb.append("            element.id = newId;\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();\n");

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setHTCImgALT>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Classifies the current selection as text (mode 0), exactly one image (mode 1) or a mix (mode
     * 2). For a single image it also reports id, src and bounding rect. If the selection is not of
     * type Range, the script returns nothing, which evaluateJavascript reports as the string
     * "null".
     */
    public void parseSelection(EditableWebView webView, ValueCallback<JavaScriptHelper.ImageInfo> callback) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "parseSelection");
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("(function() {\n");
        sb.append("    console.log('[JS]parseSelection');\n");

        // Gives the next node in document order: first child, else next sibling, else the next
        // sibling of the nearest ancestor that has one. Returns undefined past the last node.
        sb.append("    var traverseNextNode = function(node) {\n");
        sb.append("        var n = node.childNodes[0] || node.nextSibling;\n");
        sb.append("        if (n) return n;\n");
        sb.append("        n = node;\n");
        sb.append("        while(n && !n.nextSibling)\n");
        sb.append("            n = n.parentNode;\n");
        sb.append("        if (n) return n.nextSibling;\n");
        sb.append("    };\n");

        sb.append("    var s = document.getSelection();\n");
        sb.append("    if (s.type != 'Range')\n");
        sb.append("        return;\n");
        sb.append("    var start = s.anchorNode;\n");
        sb.append("    \n");
        sb.append("    var end = s.focusNode;\n");
        // When the anchor is an element, its offset indexes a child, so the child at anchorOffset
        // becomes the real start node.
        sb.append("    if (s.anchorNode.childNodes.length > 0) {\n");
        sb.append("        start = s.anchorNode.childNodes[s.anchorOffset];\n");
        sb.append("        console.log('[JS]1, s.anchorOffset = ' + s.anchorOffset + ', s.anchorNode.childNodes[s.anchorOffset]"
                + " = ' + s.anchorNode.childNodes[s.anchorOffset]);\n");
        sb.append("    }\n");
        sb.append("    console.log('s.focusNode.childNodes.length = ' + s.focusNode.childNodes.length);\n");
        sb.append("    var TheEndExist = true;\n");
        sb.append("    var startOffset = s.anchorOffset;\n");
        sb.append("    var endOffset = s.focusOffset;\n");
        // An element focus is resolved the same way. When focusOffset equals the child count,
        // there is no child at that index, so the last child is used instead. TheEndExist then
        // records that this end node lies inside the selection and must be counted too.
        sb.append("    if (s.focusNode.childNodes.length > 0) {\n");
        sb.append("        var focusOffset = s.focusNode.childNodes[s.focusOffset];\n");
        sb.append("        if(typeof focusOffset != 'undefined' && focusOffset != null) {\n");
        sb.append("            end = s.focusNode.childNodes[s.focusOffset];\n");
        sb.append("            console.log('[JS]2 , s.focusOffset = ' + s.focusOffset + ', s.focusNode.childNodes[s.focusOffset]"
                + " = '" + " + s.focusNode.childNodes[s.focusOffset] + ', name = ' + s.focusNode.childNodes[s.focusOffset]."
                + "nodeName);\n");
        sb.append("        }\n");
        sb.append("        else{\n");
        sb.append("            end = s.focusNode.childNodes[s.focusOffset-1];\n");
        sb.append("            endOffset = s.focusOffset-1;\n");
        sb.append("            TheEndExist = false;\n");
        sb.append("            console.log('[JS]2 , s.focusOffset = ' + s.focusOffset + ','"
                + " s.focusNode.childNodes[s.focusOffset-1] = ' + s.focusNode.childNodes[s.focusOffset-1] + ', name ="
                + " ' + s.focusNode.childNodes[s.focusOffset-1]." + "nodeName);\n");
        sb.append("        }\n");
        sb.append("    }\n");

        sb.append("    var onlyOneImage = false;\n");
        sb.append("    var imageCount = 0;\n");
        sb.append("    var result = {};\n");
        sb.append("    var onlyOneNode = false;\n");
        sb.append("    if (typeof start != 'undefined' && start != null && typeof end != 'undefined' && end != null) {\n");
        sb.append("        console.log('start.compareDocumentPosition(end) = ' + start.compareDocumentPosition(end) +");
        sb.append(" ', Node.DOCUMENT_POSITION_FOLLOWING = ' + Node.DOCUMENT_POSITION_FOLLOWING);\n");
        // If end does not follow start in document order, the nodes are swapped. The offsets are
        // swapped with arithmetic instead of a temporary. Example: start 2 and end 5 become end 7,
        // start 7-2 = 5, end 7-5 = 2.
        sb.append("        if( false == (start.compareDocumentPosition(end) & Node.DOCUMENT_POSITION_FOLLOWING) ) {\n");
        sb.append("            var tmp = start;\n");
        sb.append("            start = end;\n");
        sb.append("            end = tmp;\n");
        sb.append("            endOffset = startOffset + endOffset;\n");
        sb.append("            startOffset = endOffset - startOffset;\n");
        sb.append("            endOffset = endOffset - startOffset;\n");
        sb.append("        }\n");
        // Exactly one node is selected when anchor and focus share a container and either both
        // offsets are equal (the end-of-children case) or the end node directly follows the start.
        // Example: an img as child 2 of a div selected with offsets 2..3 satisfies
        // start.nextSibling == end.
        sb.append("        onlyOneNode = (s.anchorNode == s.focusNode) && ( (startOffset==endOffset) ||"
                + " (TheEndExist&&start.nextSibling == end));\n");
        sb.append("    } else {\n");
        sb.append("        start = start || end;\n");
        sb.append("        onlyOneNode = true;\n");
        sb.append("        console.log('[JS]4');\n");
        sb.append("    }\n");
        sb.append("    if (start == null || typeof start == 'undefined') {\n");
        sb.append("        console.log('unexpedted!!');\n");
        sb.append("        return result;\n");
        sb.append("    }\n");
        // A lone selected image without an id gets Date.now() as its id. This lets later calls
        // such as setImageSrc, setNodeAttribute and getImageNodeRect find it by id.
        sb.append("    if(onlyOneNode && start.nodeName=='IMG') {\n");
        sb.append("        imageCount = 1;\n");
        sb.append("        onlyOneImage = true;\n");
        sb.append("        var id = start.getAttribute('id');\n");
        sb.append("        if (!id) {\n");
        sb.append("            id = Date.now(); // FIXME\n");
        sb.append("            start.setAttribute('id', id);\n");
        sb.append("        }\n");
        sb.append("        result.imageId = id;\n");
        sb.append("        result.imageSrc = start.getAttribute('src');\n");
        sb.append("        var rect = start.getBoundingClientRect();\n");
        sb.append("        result.imageRectLeft = rect.left;\n");
        sb.append("        result.imageRectTop = rect.top;\n");
        sb.append("        result.imageRectRight = rect.right;\n");
        sb.append("        result.imageRectBottom = rect.bottom;\n");
        sb.append("    }\n");
        // Counts images from start up to, but not including, end. The end node is counted only
        // when TheEndExist is false, because then it is the last selected child rather than the
        // node just past the selection.
        sb.append("    if (false == onlyOneNode) {\n");
        sb.append("        var node = start;\n");
        sb.append("        while(node != end || (node==end && !TheEndExist)) {\n");
        sb.append("            if(node.nodeName=='IMG') {\n");
        sb.append("                imageCount++;\n");
        sb.append("            }\n");
        sb.append("            if(node==end && !TheEndExist) break;\n");
        sb.append("            node = traverseNextNode(node);\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("    if(onlyOneImage) {\n");
        sb.append("        result.mode = 1; //'ONE_IMAGE';\n");
        sb.append("    } else if(imageCount == 0) {\n");
        sb.append("        result.mode = 0; //'TEXT';\n");
        sb.append("    } else {\n");
        sb.append("        result.mode = 2; //'MIX';\n");
        sb.append("    }\n");
        sb.append("    result.onlyImage = onlyOneImage;\n");
        sb.append("    result.imageCount = imageCount;\n");
        sb.append("    return result;\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "parseSelection>" + sb.toString());
        }

        // ModeResultCallback receives the JSON result together with the EditableWebView and the
        // caller's ValueCallback.
        ModeResultCallback callbackObj = new ModeResultCallback(this, webView, callback);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "parseSelection>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), callbackObj);
    }

    /**
     * Sets dir=auto on each div so the browser picks the direction from its content. The leading
     * "javascript:" is parsed as a statement label, so the function still runs under
     * evaluateJavascript.
     */
    public void adjustAutoDirection(EditableWebView webView) {
        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:(function() { \n");
        sb.append("    var elems = document.body.querySelectorAll('div');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            if (element.setAttribute) {\n");
        sb.append("                element.setAttribute('dir', 'auto');\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "adjustAutoDirection>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    public void doSecurityScan(EditableWebView webView) {
        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:(function() { \n");
        sb.append("    // File uri security check for src tag\n");
        sb.append("    var elems = document.body.querySelectorAll('*[src*=\"file://\"]');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            var ss = element.src;\n");
        sb.append("            if (typeof ss != 'undefined' && ss != null) {\n");
        sb.append("                console.log('[JS] doSecurityScan: src' + element.src);\n");
        sb.append("                if(ss.indexOf(\"/data\") != -1 && (ss.indexOf(\"com.htc.android.mail\") != -1))"
                + " {\n");
        sb.append("                    if (ss.indexOf(\"app_mail\") == -1) {\n");
        sb.append("                       if (element.removeAttribute) {\n");
        sb.append("                           element.removeAttribute('src');\n");
        sb.append("                       } else {\n");
        sb.append("                           element.src = '';\n");
        sb.append("                       }\n");
        sb.append("                    }\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("    // File uri security check for data tag\n");
        sb.append("    elems = document.body.querySelectorAll('*[data*=\"file://\"]');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            var ss = element.data;\n");
        sb.append("            if (typeof ss != 'undefined' && ss != null) {\n");
        sb.append("                console.log('[JS] handlepaste, doSecurityScan.data>' + element.data);\n");
        sb.append("                if(ss.indexOf(\"/data\") != -1 && (ss.indexOf(\"com.htc.android.mail\") != -1))"
                + " {\n");
        sb.append("                    if (ss.indexOf(\"app_mail\") == -1) {\n");
        sb.append("                       if (element.removeAttribute) {\n");
        sb.append("                           element.removeAttribute('data');\n");
        sb.append("                       } else {\n");
        sb.append("                           element.data = '';\n");
        sb.append("                       }\n");
        sb.append("                    }\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("    // File uri security check for href tag\n");
        sb.append("    elems = document.body.querySelectorAll('*[href*=\"file://\"]');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            var ss = element.href;\n");
        sb.append("            if (typeof ss != 'undefined' && ss != null) {\n");
        sb.append("                console.log('[JS]' + element.href);\n");
        sb.append("                if(ss.indexOf(\"/data\") != -1 && (ss.indexOf(\"com.htc.android.mail\") != -1))"
                + " {\n");
        sb.append("                    if (ss.indexOf(\"app_mail\") == -1) {\n");
        sb.append("                       if (element.removeAttribute) {\n");
        sb.append("                           element.removeAttribute('href');\n");
        sb.append("                       } else {\n");
        sb.append("                           element.href = '';\n");
        sb.append("                       }\n");
        sb.append("                    }\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "doSecurityScan>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Sets body margins by appending a style block. The float values are written with Java's
     * formatting: 8f becomes 8.0px, which is valid CSS. Each call appends another block, and the
     * newest one wins by source order.
     */
    public void setCustomizeBodyMargin(EditableWebView webView, float bodyMarginLeft, float bodyMarginTop, float bodyMarginRight, float bodyMarginBottom) {
        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:(function() { \n");
        sb.append("    var newscript = '<style> body { margin-left:" + bodyMarginLeft + "px;margin-top:" + bodyMarginTop +
        "px;margin-right:" + bodyMarginRight + "px;margin-bottom:" + bodyMarginBottom + "px;}</style>';\n");
        sb.append("    document.head.innerHTML += newscript;\n");
        sb.append("})();\n");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setCustomizeBodyMargin>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Called by the script that requestImageLinks injects. notifyAll wakes any thread blocked in
     * getImageLinks on this monitor.
     */
    @JavascriptInterface
    public synchronized void setWebViewFileLinks(String links) {
        if (DebugFlags.featureFlagB) {
            Logger.debug(LOG_TAG, "setWebViewFileLinks: fileLinks = " + links);
        }

        this.fileLinks = links;
        notifyAll();
    }

    public synchronized void requestImageLinks(EditableWebView webView) {
        if (webView == null) {
            if (DebugFlags.debugLog) {
                Logger.debug(LOG_TAG, "requestImageLinks: webView == null");
            }
            return;
        }

        fileLinks = null;
        final String fullScript =
                    "javascript:(function() { var links = '';"
                  + "var imgs = document.getElementsByTagName('img');"
                  + "for (var i=0;i<imgs.length;i++) {"
                  + "    var lnk = imgs[i].getAttribute('src');"
                  + "    if(typeof lnk != 'undefined' && lnk != null && lnk.length > 0) {"
                  + "        var llc = lnk.toLowerCase();"
                  + "        if ((llc.indexOf('file:///') != -1) || (llc.indexOf('content://') != -1)) {"
                  + "            links += lnk + ';' ;"
                  + "        }"
                  + "    }"
                  + "}"
                  + "window.MAILJS.setWebViewFileLinks(" + "links" + ");})(); ";
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "requestImageLinks>" + fullScript);
        }
        webView.evaluateJavascript(fullScript, null);
    }

    /**
     * Blocks until a link report is stored. Each wait lasts at most 3 seconds, and the loop breaks
     * after the first wait even if nothing arrived. An interrupt re-checks fileLinks and waits
     * again. If no report came, splitFileLinks gets null and returns the shared empty array. It
     * must run on a different thread from the one delivering setWebViewFileLinks, or the wait can
     * only end by timeout.
     */
    public synchronized String[] getImageLinks() {
        // waits up to 3 seconds for the page to report its file links
        while(fileLinks == null) {
            try {
                wait(3000);
                break;
            } catch (InterruptedException ie) {
                if (DebugFlags.debugLog) {
                    Logger.debug(LOG_TAG, "getImageLinks: " + ie.getMessage());
                }
            }
        }

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "getImageLinks: " + fileLinks);
        }
        return splitFileLinks(fileLinks);
    }

    /**
     * Splits on semicolons, keeping only text that ends with one. Example: "a;b;" gives [a, b], ""
     * gives an empty array, and any trailing text without a semicolon is dropped.
     */
    private String[] splitFileLinks(String theFileLinks) {
        if (theFileLinks == null) {
            if (DebugFlags.debugLog) {
                Logger.debug(LOG_TAG, "splitFileLinks: fileLinks == null");
            }
            return emptyLinks;
        }

        if (DebugFlags.featureFlagB) {
            Logger.debug(LOG_TAG, "splitFileLinks: " + theFileLinks);
        }

        ArrayList<String> linkList = new ArrayList<String>();
        int pos = theFileLinks.indexOf(";");
        while(pos != -1) {
            linkList.add(theFileLinks.substring(0, pos));
            theFileLinks = theFileLinks.substring(pos + 1);
            pos = theFileLinks.indexOf(";");
        }

        String linkArray[] = new String[linkList.size()];
        return linkList.toArray(linkArray);
    }

    /**
     * Adds two style blocks: the plain highlight class gets a red bottom border, and the selected
     * variant adds the masked background color (0xFF336699 gives #336699). The modified class gets
     * no rule here, so spans renamed to it lose the underline but stay findable by class.
     */
    public void setSpellCheckStyle(WebView webView, int color) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setSpellCheckStyle>" + color);
        }

        color = 0xFFFFFF & color;
        String colorString = String.format("#%06X", Integer.valueOf(color));

        final String str = "(function() {\n"
                + "    console.log('[JS]setSpellCheckStyle start: ' + document.head.innerHTML);\n"
                + "    var h = document.getElementsByTagName('head').item(0);\n"
                + "    var s = document.createElement('style');\n"
                + "    s.type = 'text/css';\n"
                + "    s.appendChild(document.createTextNode('.htc-spellchecker-word-highlight {"
                + " cursor: pointer; border-bottom: 2px solid red; position:relative;}'));\n"
                + "    h.appendChild(s);\n"
                + "    var s2 = document.createElement('style');\n"
                + "    s2.type = 'text/css';\n"
                + "    s2.appendChild(document.createTextNode('.htc-spellchecker-word-highlight-seleted {"
                + " cursor: pointer; border-bottom: 2px solid red; background-color: " + colorString + "; position:relative;}'));\n"
                + "    h.appendChild(s2);\n"
                + "    console.log('[JS]setSpellCheckStyle end: ' + document.head.innerHTML);\n"
                + "})();";
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setSpellCheckStyle>" + str);
        }
        webView.evaluateJavascript(str, null);
    }

    /**
     * Installs a click handler that reports the caret's text, offset, caret rectangle, parent
     * styling and any enclosing link to onContentClick as JSON. Assigning document.body.onclick
     * replaces a handler from an earlier call.
     */
    public void setContentClickHandler(WebView webView) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "setContentClickHandler>");
        }

        // Rectangle values are rounded up with Math.ceil, and all four are -1 when the caret has
        // no client rect. onContentClick uses -1 as its reject signal. The sStripBodyFlag value is
        // written into the script as a literal. Only when it is true does the script search the
        // anchor's ancestors for the nearest A element and report its href; otherwise href is "".
        final String doSpellCheck = "        console.log('[JS]myonclick>');\n"
                + "        var sel = document.getSelection();\n"
                + "        var currentNode = sel.anchorNode;\n"
                + "        // do spell check\n"
                + "        console.log('[JS]myonclick> sel.anchorOffset=' + sel.anchorOffset);\n"
                + "        console.log('[JS]myonclick> sel.anchorNode.textContent=' + sel.anchorNode.textContent);\n"
                + "        var range = sel.getRangeAt(0);\n"
                + "        var rect = range.getClientRects()[0]; // caret\n"
                + "        console.log('[JS]myonclick> sel.rect='+JSON.stringify(rect));\n"
                + "        // find url link\n"
                + "        var url = '';\n"
                + "        if(" + ComposeUtil.sStripBodyFlag + ") {\n"
                + "            var node = currentNode;\n"
                + "            while (node) {\n"
                + "                if(node.nodeName == 'A' && typeof node.href != 'undefined' && node.href != null) {\n"
                + "                    console.log('[JS]myonclick> found url');\n"
                + "                    url = node.href;\n"
                + "                    break;\n"
                + "                }\n"
                + "                node = node.parentNode;\n"
                + "            }\n"
                + "        }\n"
                + "        // return result\n"
                + "        var result = new Object();\n"
                + "        result.text = sel.anchorNode.textContent;\n"
                + "        result.selOffset = sel.anchorOffset;\n"
                + "        if (typeof rect != 'undefined' && rect != null) {;\n"
                + "            result.rectTop = Math.ceil(rect.top);\n"
                + "            result.rectLeft = Math.ceil(rect.left);\n"
                + "            result.rectBottom = Math.ceil(rect.bottom);\n"
                + "            result.rectRight = Math.ceil(rect.right);\n"
                + "        } else {\n"
                + "            result.rectTop = -1;\n"
                + "            result.rectLeft = -1;\n"
                + "            result.rectBottom = -1;\n"
                + "            result.rectRight = -1;\n"
                + "        };\n"
                + "        result.style = sel.anchorNode.parentElement.style.textDecoration;\n"
                + "        result.className = sel.anchorNode.parentElement.className;\n"
                + "        result.href = url;\n"
                + "        var jsonObj = JSON.stringify(result);\n"
                + "        window.MAILJS.onContentClick(jsonObj);\n";

        String handleClick = "(function() {\n"
                + "    function myonclick() {\n"
                + doSpellCheck
                + "    }\n"
                + "    document.body.onclick = myonclick;\n"
                + "})();";

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "setContentClickHandler>" + handleClick);
        }

        webView.evaluateJavascript(handleClick, null);
    }

    /**
     * Handles the JSON from the click script. It first sends a spell-check message for a clicked
     * highlighted word, or asks for confirmation before opening a link. It then, when the spell
     * checker is enabled, extracts the word around the caret and posts it for checking. A missing
     * key or invalid JSON throws JSONException, which is caught and logged.
     */
    @JavascriptInterface
    public void onContentClick(String string) {
        // Message 4322 is sent before any parsing, so it goes out even when the JSON is null or
        // invalid.
        handler.sendEmptyMessage(4322);
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "onContentClick> onReceiveValue: " + string);
        }

        if (string == null) {
            if (DebugFlags.debugLog) {
                Logger.error(LOG_TAG, "onContentClick> jsonText is null");
            }
            return;
        }

        try {
            JSONObject json = new JSONObject(string);
            int selOffset = json.getInt("selOffset");
            String text = json.getString("text");
            int rectLeft = json.getInt("rectLeft");
            int rectBottom = json.getInt("rectBottom");
            // The click script reports -1 when the caret had no client rect. Without a position no
            // popup can be placed, so processing stops here.
            if (rectLeft == -1 || rectBottom == -1) {
                if (DebugFlags.debugLog) {
                    Logger.debug(LOG_TAG, "onContentClick> invalid selection value.");
                }
                return;
            }
            // The class name must equal the plain highlight class exactly. A selected or modified
            // span, or one with extra classes, falls through to the link and word checks.
            boolean isSpellCheckerWord = json.getString("className").contentEquals(
                    "htc-spellchecker-word-highlight");
            String url = json.getString("href");
            if (isSpellCheckerWord) {
                Message msg = new Message();
                msg.what = 4321;
                SpellCheckUtils.SpellCheckResult result = new SpellCheckUtils.SpellCheckResult(text, 0, rectLeft, rectBottom, 0, false);
                msg.obj = result;
                handler.sendMessage(msg);
                if (DebugFlags.debugLog) {
                    Logger.debug(LOG_TAG, "onContentClick> send doSpellCheck msg, to show suggestion window");
                }
                return;
            } else {
                // A non-empty href opens a confirmation dialog whose arguments carry the URL under
                // urlKey. The cast requires the context to be an Activity. Processing continues
                // afterwards, so the spell check below can still run for text inside a link.
                if (!TextUtils.isEmpty(url)) {
                    Bundle args = new Bundle();
                    args.putString("title", "Open");
                    args.putString("message", "Are you sure to open link?");
                    args.putString(urlKey, url);
                    DialogUtil.showDialogFragment(((Activity) context).getFragmentManager(), 2025, args,
                            dialogCallback);
                }
            }

            // Non-breaking spaces and newlines become plain spaces so word boundaries are found
            // consistently. Example: text "hello wrld foo" with selOffset 8, where
            // trailingWordStart of "hello wr" is 6 and leadingWordLength of "ld foo" is 2. This
            // gives textBeforeCursor "wr", offsetInWord 2, wordStartOffset 6 and combineString
            // "wrld".
            if (SpellCheckUtils.checkSpellCheckerEnabled(context)) {
                text = text.replace("&nbsp;", " ").replace('\u00A0', ' ');
                text = text.replace("\n", " ");
                CharSequence bfCharSeq = text.subSequence(0, selOffset);
                int bfWordIdx = SpellCheckUtils.trailingWordStart(bfCharSeq);
                CharSequence afCharSeq = text.subSequence(selOffset, text.length());
                int afWordIdx = SpellCheckUtils.leadingWordLength(afCharSeq);
                CharSequence textBeforeCursor = bfCharSeq.subSequence(bfWordIdx, selOffset);
                int offsetInWord = textBeforeCursor.toString().length();
                int wordStartOffset = selOffset - offsetInWord;
                String combineString = textBeforeCursor.toString() + afCharSeq.subSequence(0, afWordIdx).toString();
                if (DebugFlags.debugLog) {
                    Logger.debug(LOG_TAG, "onContentClick> bfCharSeq = |" + bfCharSeq + "|, bfWordIdx=" + bfWordIdx);
                    Logger.debug(LOG_TAG, "onContentClick> afCharSeq = |" + afCharSeq + "|, afWordIdx=" + afWordIdx);
                    Logger.debug(LOG_TAG, "onContentClick> textBeforeCursor = |" + textBeforeCursor + "|");
                    Logger.debug(LOG_TAG, "onContentClick> offsetInWord=" + offsetInWord);
                }
                MailUtils.logValue(LOG_TAG, "onContentClick>  combineString: ", combineString);
                // Only a non-empty string accepted by SpellCheckUtils.isWord is posted as message
                // 4321. The result carries the word, the caret's offset in it and its start
                // offset, with zero rectangle fields.
                if (!TextUtils.isEmpty(combineString) && SpellCheckUtils.isWord(combineString, true)) {
                    Message msg = new Message();
                    msg.what = 4321;
                    SpellCheckUtils.SpellCheckResult result = new SpellCheckUtils.SpellCheckResult(combineString, offsetInWord, 0, 0, wordStartOffset, true);
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }
        } catch (JSONException e) {
            if (DebugFlags.debugLog) {
                Logger.error(LOG_TAG, "onContentClick>" + e.getMessage());
            }
        }
    }

    /**
     * Tidies modified highlight spans near the caret. The scope is the grandparent of the
     * selection anchor. A modified span whose innerHTML differs from the anchor's text drops its
     * class if it has an inline style, and is otherwise unwrapped and merged. The span matching
     * the current text is left modified.
     */
    public void cleanUnMark(WebView webView) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "cleanUnMark>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {\n");
        sb.append("    console.log('[JS]cleanUnMark>');\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    var currentContent = null;" + "\n");
        sb.append("    if(sel.anchorNode) {" + "\n");
        sb.append("        currentContent = sel.anchorNode.textContent;" + "\n");
        sb.append("    }" + "\n");
        sb.append("    var currentNode = sel.anchorNode.parentNode;" + "\n");
        sb.append("    var parent = currentNode.parentElement;" + "\n");
        sb.append("    var elems = parent.querySelectorAll('.htc-spellchecker-word-highlight-modified');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            if (element.setAttribute) {\n");
        sb.append("                console.log('[JS]cleanUnMark> element.innerHTML = |'+element.innerHTML+'|');" + "\n");
        sb.append("                if (element.innerHTML != currentContent) {\n");
        sb.append("                    console.log('[JS]cleanUnMark> remove tag');" + "\n");
        sb.append("                    var removeTag = false;\n");
        sb.append("                    if (element.hasAttribute && element.removeAttribute) {\n");
        sb.append("                        if (element.hasAttribute('style')) {\n");
        sb.append("                            element.removeAttribute('class');\n");
        sb.append("                            removeTag = true;\n");
        sb.append("                        }\n");
        sb.append("                    }\n");
        sb.append("                    if(!removeTag) {\n");
        sb.append("                        var pa = element.parentNode;\n");
        sb.append("                        while(element.firstChild) pa.insertBefore(element.firstChild, element);\n");
        sb.append("                        if(typeof pa != 'undefined') {\n");
        sb.append("                            pa.removeChild(element);\n");
        sb.append("                            pa.normalize();\n");
        sb.append("                        }\n");
        sb.append("                    }\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "cleanUnMark> JS: " + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), null);
    }

    /**
     * Releases the EditableWebView's current input connection, if there is one. The cast means the
     * WebView given to the constructor must be an EditableWebView.
     */
    public void commitInput() {
        EditableWebViewInputConnection ic = ((EditableWebView) webView).getInputConnection();
        if (ic != null) {
            ic.release();
        }
    }

    /**
     * Reports whether the text node at the caret holds a single word, plus the caret offset, to
     * the caller's callback as {singleWord, selOffset}. Example: "hi" gives true, while " hi"
     * (outer whitespace) and "hi there" (inner space) give false.
     */
    public void doSpellCheck(WebView webView, ValueCallback<String> cb) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "doSpellCheck>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {" + "\n");
        sb.append("    var result = {};" + "\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    var selOffset = sel.anchorOffset;" + "\n");
        sb.append("    var text = sel.anchorNode.textContent;" + "\n");
        sb.append("    console.log('[JS]doSpellCheck>' + text + ', ' + selOffset);" + "\n");
        sb.append("    if (typeof text != 'undefined' && text != null) {" + "\n");
        sb.append("        var textLength = text.length;" + "\n");
        sb.append("        if (textLength != text.trim().length) {" + "\n");
        sb.append("            result.singleWord = false;" + "\n");
        sb.append("        } else if (text.indexOf(' ') == -1) {" + "\n");
        sb.append("            result.singleWord = true;" + "\n");
        sb.append("        } else {" + "\n");
        sb.append("            result.singleWord = false;" + "\n");
        sb.append("        }" + "\n");
        sb.append("    } else {" + "\n");
        sb.append("        result.singleWord = false;" + "\n");
        sb.append("    }" + "\n");
        sb.append("    result.selOffset = selOffset;" + "\n");
        sb.append("    return result;");
        sb.append("})();");
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "doSpellCheck>" + sb.toString());
        }
        webView.evaluateJavascript(sb.toString(), cb);
    }

    /**
     * Wraps a misspelled word near the caret in a plain highlight span. The WordSegment fields are
     * written into the script as literals, and seg.text goes inside a double-quoted string.
     */
    public void markMissSpelling(WebView webView, SpellCheckUtils.WordSegment seg) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "markMissSpelling>");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {" + "\n");
        sb.append("    var span = document.createElement('span');" + "\n");
        sb.append("    span.className = 'htc-spellchecker-word-highlight';" + "\n");
        sb.append("    span.appendChild(document.createTextNode(\"" + seg.text + "\"));" + "\n");
        sb.append("    var heightlightWord = span.textContent;" + "\n");
        sb.append("    console.log('[JS]markMissSpelling> heightlightWord = |'+ heightlightWord +'|');" + "\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    var currentNode = sel.anchorNode;" + "\n");
        sb.append("    console.log('[JS]markMissSpelling> currentNode = |'+ currentNode.textContent +'|');" + "\n");
        sb.append("    var quickType = false;" + "\n");
        // If the anchor text, trimmed on the right, extends past wordLength + text length, more
        // was typed after the word. Direct replacement is then skipped. Example: wordLength 6 and
        // "wrld" allow at most 10 characters, so "hello wrld" qualifies but "hello wrld x" does
        // not.
        sb.append("    if(currentNode.textContent.length > 0 && currentNode.textContent.trimRight().length > "
                + seg.wordLength + "+" + seg.text.length() + ") {\n");
        sb.append("        console.log('[JS]markMissSpelling> quick type, so cannot find the wrong word')" + "\n");
        sb.append("        quickType = true;\n");
        sb.append("    }\n");
        sb.append("    var currentText = currentNode.textContent.substring(" + seg.wordLength + ", "
                + seg.wordLength + "+" + (seg.text.length() + ");"));
        sb.append("\n");
        sb.append("    console.log('[JS]markMissSpelling> currentText = |'+ currentText +'|');" + "\n");
        sb.append("    if (currentText != null && currentText.trim().length != 0 && currentText.trim() == heightlightWord && "
                + "!quickType) {" + "\n");
        // Direct path. The text is split at totalLength, cut back to its first wordLength
        // characters, and the span is inserted before the split part. Example: "hello wrld " with
        // totalLength 10 becomes "hello ", span "wrld", " ".
        sb.append("        var split = currentNode.splitText(" + seg.totalLength + ");" + "\n");
        sb.append("        sel.removeAllRanges();" + "\n");
        sb.append("        currentNode.textContent = currentNode.textContent.substring(0, " + seg.wordLength + ");" + "\n");
        sb.append("        console.log('[JS]markMissSpelling> currentNode.textContent = ' + currentNode.textContent);" + "\n");
        sb.append("        var parent = currentNode.parentElement;" + "\n");
        sb.append("        parent.insertBefore(span, split);" + "\n");
        sb.append("        var splitPrevNode = split.previousSibling;" + "\n");
        sb.append("        console.log('[JS]markMissSpelling> splitPrevNode.childNodes.item(0).textContent = ' +"
                + " splitPrevNode.childNodes.item(0).textContent);" + "\n");
        sb.append("        var rng = document.createRange();" + "\n");
        // The caret is placed by seg.index: -1 puts it prefixLength characters into the span's
        // text, 0 at the start of the split text, and 1 one character into it. Any other index
        // leaves the new range at the document start.
        sb.append("        if(" + seg.index + "==-1){\n");
        sb.append("            rng.setStart(splitPrevNode.childNodes.item(0), "
                + seg.prefixLength + ");" + "\n");
        sb.append("            rng.setEnd(  splitPrevNode.childNodes.item(0), "
                + seg.prefixLength + ");" + "\n");
        sb.append("        } else if(" + seg.index + "==0) {\n");
        sb.append("            rng.setStart(split, 0);" + "\n");
        sb.append("            rng.setEnd(  split, 0);" + "\n");
        sb.append("        } else if(" + seg.index + "==1) {\n");
        sb.append("            rng.setStart(split, 1);" + "\n");
        sb.append("            rng.setEnd(  split, 1);" + "\n");
        sb.append("        }\n");
        sb.append("        sel.addRange(rng);" + "\n");
        sb.append("        console.log('[JS]markMissSpelling> offsetinword=" + seg.prefixLength + "');" + "\n");
        sb.append("    } else {\n");
        // Fallback path. It searches previous siblings of the anchor and of each ancestor,
        // checking their children from last to first, for text ending with the word. On a match it
        // removes those characters and appends the span to that child's parent. It gives up once
        // the ancestors run out.
        sb.append("        var prevNode = currentNode.previousSibling;\n");
        sb.append("        var isDone = false;\n");
        sb.append("        while(!isDone) {\n");
        sb.append("            if (typeof prevNode != 'undefined' && prevNode != null) {\n");
        sb.append("                var prevLastChildNode = prevNode.lastChild;\n");
        sb.append("                while((typeof prevLastChildNode != 'undefined' && prevLastChildNode != null)) {\n");
        sb.append("                    if (prevLastChildNode.textContent) {\n");
        sb.append("                        prevContent= prevLastChildNode.textContent;\n");
        sb.append("                        console.log('[JS]markMissSpelling> prevContent = |'+ prevContent +'|');" + "\n");
        sb.append("                        if (prevContent != null && prevContent.trim().length != 0) {\n");
        sb.append("                            if(prevContent.substr(prevContent.length - heightlightWord.length) == "
                + "heightlightWord) {\n");
        sb.append("                                prevLastChildNode.textContent = prevContent.substring(0, "
                + "prevContent.length - heightlightWord.length);\n");
        sb.append("                                prevLastChildNode.parentNode.appendChild(span);\n");
        sb.append("                                isDone = true;\n");
        sb.append("                                break;\n");
        sb.append("                            }\n");
        sb.append("                        };\n");
        sb.append("                    };\n");
        sb.append("                    prevLastChildNode = prevLastChildNode.previousSibling;\n");
        sb.append("                };\n");
        sb.append("            };\n");
        sb.append("            currentNode = currentNode.parentNode;\n");
        sb.append("            if (typeof currentNode != 'undefined' && currentNode != null) {\n");
        sb.append("                prevNode = currentNode.previousSibling;\n");
        sb.append("            } else {\n");
        sb.append("                isDone = true;\n");
        sb.append("                console.log('[JS]markMissSpelling> prevContent is not found!');\n");
        sb.append("            };\n");
        sb.append("        };\n");
        sb.append("    }\n");
        sb.append("})();");
        webView.evaluateJavascript(sb.toString(), null);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "markMissSpelling JS: " + sb.toString());
        }
    }

    /**
     * Replaces the highlight span around the caret with the chosen suggestion. If the span has a
     * previous sibling, the text is added to that sibling, the caret is moved to its end, and the
     * span is removed. Otherwise a new span holding the text replaces it, with the caret at the
     * span's start.
     */
    public void unMarkMissSpellingAfterSelected(WebView webView, SpellCheckUtils.WordSegment seg, String input) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "unMarkMissSpellingAfterSelected>");
        }

        if (!TextUtils.isEmpty(input)) {
            // Only single quotes are escaped, because input is placed in single-quoted literals.
            // Example: it's becomes it\'s.
            String input2 = input.replace("\'", "\\\'");
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(LOG_TAG, "execCommand> insertWord:" + input + ", insertWord2: " + input2);
            }
            input = input2;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {\n");
        sb.append("    console.log('[JS]unMarkMissSpellingAfterSelected>');\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    console.log('[JS]unMarkMissSpellingAfterSelected> textContent = |'+sel.anchorNode.textContent+'|');"
                + "\n");
        sb.append("    var currentNode = sel.anchorNode.parentNode;" + "\n");
        sb.append("    var parent = currentNode.parentElement;" + "\n");
        sb.append("    var prevNode = currentNode.previousSibling;" + "\n");
        sb.append("    if(prevNode != null) {\n");
        sb.append("        prevNode.textContent = prevNode.textContent + '" + input + "';" + "\n");
        sb.append("        var setSelIdx = prevNode.length;" + "\n");
        sb.append("        console.log('[JS]unMarkMissSpellingAfterSelected> setSelIdx ='+setSelIdx);\n");
        sb.append("        var rng = document.createRange();" + "\n");
        sb.append("        rng.setStart(prevNode, setSelIdx);" + "\n");
        sb.append("        rng.setEnd(prevNode, setSelIdx);" + "\n");
        sb.append("        sel.removeAllRanges();" + "\n");
        sb.append("        sel.addRange(rng);" + "\n");
        sb.append("        parent.removeChild(currentNode);" + "\n");
        sb.append("        parent.normalize();" + "\n");
        sb.append("    } else {\n");
        sb.append("        var rng = document.createRange();\n");
        sb.append("        rng.setStart(currentNode, 0);\n");
        sb.append("        rng.setEnd(currentNode, 0);\n");
        sb.append("        sel.removeAllRanges();\n");
        sb.append("        sel.addRange(rng);\n");
        sb.append("        var lie = document.createElement('span');" + "\n");
        sb.append("        lie.appendChild(document.createTextNode('" + input + "'));" + "\n");
        sb.append("        parent.insertBefore(lie, currentNode)" + "\n");
        sb.append("        parent.removeChild(currentNode);\n");
        sb.append("        parent.normalize();\n");
        sb.append("    }");
        sb.append("})();");
        webView.evaluateJavascript(sb.toString(), null);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "unMarkMissSpellingAfterSelected JS: " + sb.toString());
        }
    }

    /**
     * Renames plain highlight spans to the modified variant when their text equals the word at the
     * caret, the next word, or the previous word. The modified variant has no style rule, so the
     * underline disappears before a new check.
     */
    public void unMarkBeforeSpellCheck(WebView webView, boolean bContinue) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "unMarkBeforeSpellCheck>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {" + "\n");
        sb.append("    console.log('[JS]unMarkBeforeSpellCheck> " + bContinue + "');" + "\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    var currentContent = sel.anchorNode.textContent;" + "\n");
        sb.append("    console.log('[JS]unMarkBeforeSpellCheck> currentContent = |'+currentContent+'|');" + "\n");
        sb.append("    currentContent = currentContent.trim();" + "\n");
        sb.append("    var prevContent = null;" + "\n");
        sb.append("    var nextParentNode = null;" + "\n");
        // When the anchor text is blank, the script searches forward through next siblings,
        // climbing ancestors, and takes the first space-separated piece of the first text it
        // finds. Example: "wrld foo" yields "wrld".
        sb.append("    if (currentContent == null || currentContent.trim().length == 0) {\n");
        sb.append("        nextParentNode = sel.anchorNode;\n");
        sb.append("        var nextNode = nextParentNode.nextSibling;\n");
        sb.append("        var isDone = false;\n");
        sb.append("        while(!isDone) {\n");
        sb.append("            if (typeof nextNode != 'undefined' && nextNode != null) {\n");
        sb.append("                if (nextNode.textContent) {\n");
        sb.append("                    var str = nextNode.textContent;\n");
        sb.append("                    var res = str.split(' ');\n");
        sb.append("                    currentContent = res[0];\n");
        sb.append("                    console.log('[JS]unMarkBeforeSpellCheck> nextNodeContent = |'+str+'|');\n");
        sb.append("                    console.log('[JS]unMarkBeforeSpellCheck> nextContent = |'+currentContent+'|');"
                + "\n");
        sb.append("                    if (currentContent != null && currentContent.trim().length != 0) {\n");
        sb.append("                        isDone = true;\n");
        sb.append("                    };\n");
        sb.append("                };\n");
        sb.append("            };\n");
        sb.append("            nextParentNode = nextParentNode.parentNode;\n");
        sb.append("            if (typeof nextParentNode != 'undefined' && nextParentNode != null) {\n");
        sb.append("                nextNode = nextParentNode.nextSibling;\n");
        sb.append("            } else {\n");
        sb.append("                isDone = true;\n");
        sb.append("                console.log('[JS]unMarkBeforeSpellCheck> nextContent is not found!');\n");
        sb.append("            };\n");
        sb.append("        };" + "\n");
        sb.append("    };" + "\n");
        sb.append("    var prevParentNode = null;\n");
        // bContinue is written into the script as a literal. Only when it is true does the script
        // search backward for the last space-separated piece of earlier text, climbing ancestors
        // the same way.
        sb.append("    if(" + bContinue + "){\n");
        sb.append("        prevParentNode = sel.anchorNode;\n");
        sb.append("        var prevNode = prevParentNode.previousSibling;\n");
        sb.append("        var prevLastChildNode = null;\n");
        sb.append("        var isDone = false;\n");
        sb.append("        while(!isDone) {\n");
        sb.append("            if (typeof prevNode != 'undefined' && prevNode != null) {\n");
        sb.append("                  prevLastChildNode = prevNode.lastChild;" + "\n");
        sb.append("                  while((typeof prevLastChildNode != 'undefined' && prevLastChildNode != null)) {\n");
        sb.append("                      if (prevLastChildNode.textContent) {\n");
        sb.append("                          prevContent= prevLastChildNode.textContent;\n");
        sb.append("                          var str = prevLastChildNode.textContent;\n");
        sb.append("                          var res = str.split(' ');\n");
        sb.append("                          prevContent = res[res.length-1];\n");
        sb.append("                          console.log('[JS]unMarkBeforeSpellCheck> prevNodeContent = |'+str+'|');\n");
        sb.append("                          console.log('[JS]unMarkBeforeSpellCheck> prevContent = |'+prevContent+'|');"
                + "\n");
        sb.append("                          if (prevContent != null && prevContent.trim().length != 0) {\n");
        sb.append("                              isDone = true;\n");
        sb.append("                              break;\n");
        sb.append("                          };\n");
        sb.append("                      };\n");
        sb.append("                      prevLastChildNode = prevLastChildNode.previousSibling;\n");
        sb.append("                  };\n");
        sb.append("            };\n");
        sb.append("            prevParentNode = prevParentNode.parentNode;\n");
        sb.append("            if (typeof prevParentNode != 'undefined' && prevParentNode != null) {\n");
        sb.append("                 prevNode = prevParentNode.previousSibling;\n");
        sb.append("            } else {\n");
        sb.append("                isDone = true;\n");
        sb.append("                console.log('[JS]unMarkBeforeSpellCheck> prevContent is not found!');\n");
        sb.append("            };\n");
        sb.append("        };" + "\n");
        sb.append("    }\n");
        sb.append("    var elems = null;\n");
        // The search root is the node reached by the forward walk, else the one reached by the
        // backward walk, else the grandparent of the anchor. A walk that climbed past the root
        // leaves its variable null and falls through to the next choice.
        sb.append("    if (typeof nextParentNode != 'undefined' && nextParentNode != null) {\n");
        sb.append("        elems = nextParentNode.querySelectorAll('.htc-spellchecker-word-highlight"
                + "');\n");
        sb.append("    } else if (typeof prevParentNode != 'undefined' && prevParentNode != null) {\n");
        sb.append("        elems = prevParentNode.querySelectorAll('.htc-spellchecker-word-highlight"
                + "');\n");
        sb.append("    } else { \n");
        sb.append("        var currentNode = sel.anchorNode.parentNode;" + "\n");
        sb.append("        var parent = currentNode.parentElement;" + "\n");
        sb.append("        elems = parent.querySelectorAll('.htc-spellchecker-word-highlight');\n");
        sb.append("    }\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            if (element.setAttribute) {\n");
        sb.append("                console.log('[JS]unMarkBeforeSpellCheck> element.innerHTML = |'+element.innerHTML+'|');"
                + "\n");
        sb.append("                if (element.innerHTML == currentContent || element.innerHTML == prevContent) {\n");
        sb.append("                    console.log('[JS]unMarkBeforeSpellCheck> unmark');" + "\n");
        sb.append("                    element.setAttribute('class', 'htc-spellchecker-word-highlight-modified"
                + "');\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();");
        webView.evaluateJavascript(sb.toString(), null);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "unMarkBeforeSpellCheck> JS: " + sb.toString());
        }
    }

    /**
     * Switches plain highlight spans in the anchor's grandparent to the selected variant when
     * their innerHTML equals the anchor's text. The selected variant adds the background color
     * defined in setSpellCheckStyle.
     */
    public void markHighlightMissSpelling(WebView webView) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "markHighlightkMissSpelling>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {\n");
        sb.append("    console.log('[JS]markHighlightkMissSpelling>');\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    var currentContent = sel.anchorNode.textContent;" + "\n");
        sb.append("    console.log('[JS]markHighlightkMissSpelling> currentContent = |'+currentContent+'|');" + "\n");
        sb.append("    var currentNode = sel.anchorNode.parentNode;" + "\n");
        sb.append("    var parent = currentNode.parentElement;" + "\n");
        sb.append("    var elems = parent.querySelectorAll('.htc-spellchecker-word-highlight');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            if (element.setAttribute) {\n");
        sb.append("                console.log('[JS]highlightkMissSpelling> element.innerHTML = |'+element.innerHTML+'|');"
                + "\n");
        sb.append("                if (element.innerHTML == currentContent) {\n");
        sb.append("                    console.log('[JS]markHighlightkMissSpelling> highlight');" + "\n");
        sb.append("                    element.setAttribute('class', 'htc-spellchecker-word-highlight"
                + "-seleted');\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();");
        webView.evaluateJavascript(sb.toString(), null);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "markHighlightkMissSpelling> JS: " + sb.toString());
        }
    }

    /**
     * Reverts each selected-variant span in the anchor's grandparent to the plain highlight class,
     * whatever its text.
     */
    public void unMarkHighlightMissSpelling(WebView webView) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "unMarkHighlightkMissSpelling>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {\n");
        sb.append("    console.log('[JS]unMarkHighlightkMissSpelling>');\n");
        sb.append("    var sel = document.getSelection();" + "\n");
        sb.append("    var currentContent = sel.anchorNode.textContent;" + "\n");
        sb.append("    var currentNode = sel.anchorNode.parentNode;" + "\n");
        sb.append("    var parent = currentNode.parentElement;" + "\n");
        sb.append("    var elems = parent.querySelectorAll('.htc-spellchecker-word-highlight-seleted');\n");
        sb.append("    for(var e in elems) {\n");
        sb.append("        var element = elems[e];\n");
        sb.append("        if (typeof element != 'undefined' && element != null) {\n");
        sb.append("            if (element.setAttribute) {\n");
        sb.append("                console.log('[JS]unMarkHighlightkMissSpelling> element.innerHTML = |'+element.innerHTML+'|');"
                + "\n");
        sb.append("                console.log('[JS]unMarkHighlightkMissSpelling> unHighlight');" + "\n");
        sb.append("                element.setAttribute('class', 'htc-spellchecker-word-highlight"
                + "');\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("})();");
        webView.evaluateJavascript(sb.toString(), null);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "unMarkHighlightkMissSpelling> JS: " + sb.toString());
        }
    }

    /**
     * Scrolls the caret's container into view. Text nodes have no scrollIntoView, so the script
     * climbs to the first ancestor that does. scrollIntoView(false) aligns that element's bottom
     * with the visible area.
     */
    public void scrollIntoCursor(WebView webView) {
        if (DebugFlags.debugLog) {
            Logger.debug(LOG_TAG, "scrollIntoCurosr>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("(function() {\n");
        sb.append("    console.log('[JS]scrollIntoCurosr>');\n");
        sb.append("    var sel = window.getSelection();\n");
        sb.append("    var anchor = sel.anchorNode;\n");
        sb.append("    while(typeof anchor != 'undefined' && anchor != null) {\n");
        sb.append("        if (anchor.scrollIntoView) {\n");
        sb.append("            anchor.scrollIntoView(false);\n");
        sb.append("            break;\n");
        sb.append("        }\n");
        sb.append("        anchor = anchor.parentElement;\n");
        sb.append("    }\n");
        sb.append("})();");
        webView.evaluateJavascript(sb.toString(), null);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(LOG_TAG, "scrollIntoCurosr> JS: " + sb.toString());
        }
    }

}
