/*
 * WebView subclass that serves as the rich-text compose body editor. init must run after
 * construction and before focus or key events, because those read the activity, layout and scroll
 * references it stores. setJavaScriptEnabled(true) creates the JavaScriptHelper bridge, registered
 * as MAILJS, and most public editing methods only forward to that bridge, doing nothing while it
 * is absent. Action modes are wrapped so SelActionModeCallback sees every callback after the
 * platform's, and the IME connection is wrapped with a fixed input type and options. Gaining focus
 * moves the view into the activity's full-screen container when in multi-window mode, and
 * releasing Back returns it to its normal layout.
 */
package com.htc.android.mail.compose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.widget.MailActionBarExt;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

public class EditableWebView extends WebView {

    private Context context;
    private ActionMode actionMode;
    /**
     * Set by the action-mode wrapper when a mode is created and cleared when it is destroyed.
     */
    public boolean inActionMode = false;
    /**
     * Null until setJavaScriptEnabled(true); the forwarding methods check it, so they are no-ops
     * before then.
     */
    private JavaScriptHelper jsBridge = null;
    /**
     * Replaced each time WebView supplies a connection; null until the first request.
     */
    private EditableWebViewInputConnection inputConnection;
    /**
     * Weak references, so the view doesn't keep the activity and its layouts alive; each get() may
     * return null, which the methods check.
     */
    private WeakReference<ComposeActivity> activityRef;
    private WeakReference<MailActionBarExt> widgetRef;
    private WeakReference<FrameLayout> layoutRef;
    private WeakReference<ScrollView> scrollRef;
    private SelActionModeCallback menuHelper;
    private boolean autoDirection = false;
    /**
     * Set on gaining focus and never cleared, so getHasFocus reports whether the view has been
     * focused at least once.
     */
    private boolean hasFocus = false;
    /**
     * Init-time value passed to setComposeEnabled on every focus gain; the enable argument of
     * setFullScreenMode doesn't change it.
     */
    private boolean fullScreenMode = false;

    /**
     * Written over whatever WebView put in EditorInfo: no full-screen extract UI and no action
     * key.
     */
    private int imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE
                             | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    /**
     * Also forced onto EditorInfo: multi-line web text with sentence capitals and autocorrect.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;

    public static interface OnContentChangedListener {
        public void onContentChanged(WebView webView);
    }

    public EditableWebView(Context context) {
        super(context, null);
        this.context = context;
    }

    /**
     * Turns off zoom gestures and controls, installs the console-logging chrome client, and stores
     * the weak references; the selection menu helper gets the same activity reference.
     */
    public void init(boolean fullScreenMode,
                     WeakReference<ComposeActivity> activityRef,
                     WeakReference<MailActionBarExt> widgetRef,
                     WeakReference<FrameLayout> layoutRef,
                     WeakReference<ScrollView> scrollRef) {
        if (DebugFlags.debugLog) Logger.debug("EditableWebView", "init>");
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        setWebChromeClient(new EditableWebChromeClient(this));
        this.fullScreenMode = fullScreenMode;
        menuHelper = new SelActionModeCallback(this, activityRef);
        this.activityRef = activityRef;
        this.widgetRef = widgetRef;
        this.layoutRef = layoutRef;
        this.scrollRef = scrollRef;
    }

    // JavaScript
    public void setJavaScriptEnabled(boolean enable) {
        if (DebugFlags.debugLog) {
            Logger.debug("EditableWebView", "enableJavaScript>" + enable);
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(enable);
        if (enable) {
            jsBridge = new JavaScriptHelper(context, this);
            addJavascriptInterface(jsBridge, "MAILJS");
        } else {
            jsBridge = null;
        }
    }

    /**
     * The flag only gates whether adjustAutoDirection reaches the bridge.
     */
    public void setAutoDirection(boolean isChinese) {
        if (isChinese) {
            autoDirection = true;
        } else {
            autoDirection = false;
        }
    }

    // Zoom
    public void setTextZoom(int zoom) {
        if (DebugFlags.debugLog) Logger.debug("EditableWebView", "setTextZoom>" + zoom);
        getSettings().setTextZoom(zoom);
    }

    /**
     * Hands the view to the bridge's doSecurityScan.
     */
    public void undo() {
        if (jsBridge != null) {
            jsBridge.doSecurityScan(this);
        }
    }

    /**
     * Hands the view to the bridge's setContentEditable.
     */
    public void redo() {
        if (jsBridge != null) {
            jsBridge.setContentEditable(this);
        }
    }

    public void cut() {
        if (jsBridge != null) {
            jsBridge.setContentPastedHandler(this);
        }
    }

    public void copy() {
        if (jsBridge != null) {
            jsBridge.setContentCopyHandler(this);
        }
    }

    public void adjustAutoDirection() {
        if (jsBridge != null) {
            if (autoDirection) {
                jsBridge.adjustAutoDirection(this);
            } else {
                if(DebugFlags.debugLog) {
                    Logger.debug("EditableWebView", "adjustAutoDirection> Not enable auto direction mode");
                }
            }
        }
    }

    public void selectAll() {
        if (jsBridge != null) {
            jsBridge.setHtcImgAlt(this);
        }
    }

    /**
     * Passes scale on to the bridge's adjustNegativeTextIndent.
     */
    public void setFontScale(float scale) {
        if (jsBridge != null) {
            jsBridge.adjustNegativeTextIndent(this, scale);
        }
    }

    /**
     * Hands the view to the bridge's requestImageLinks.
     */
    public void paste() {
        if (jsBridge != null) {
            jsBridge.requestImageLinks(this);
        }
    }

    /**
     * Null while JavaScript is disabled, which callers must tell apart from an empty array.
     */
    public String[] getImageLinks() {
        if (jsBridge == null) {
            return null;
        }

        return jsBridge.getImageLinks();
    }

    /**
     * The Message goes to the bridge's getHtml, which is where any reply is delivered, rather than
     * as a return value.
     */
    public void getHtmlAsync(Message message) {
        if (jsBridge != null) {
            jsBridge.getHtml(this, message);
        }
    }

    /**
     * Builds an img tag from the HTML-escaped uri, the given pixel size, a random id (negative
     * draws are negated) and an alt made of a fixed prefix plus the current millisecond time, then
     * inserts it through insertHtml.
     */
    public void insertImage(String uri, int width, int height) {
        if (jsBridge != null) {
            int id = new SecureRandom().nextInt();
            if (id < 0) {
                id = -id;
            }
            String alt = "htcImg_" + System.currentTimeMillis();
            insertHtml("<img src=\"" + TextUtils.htmlEncode(uri) + "\" width=\"" + width
                       + "\" height=\"" + height + "\" id=\"" + id + "\" alt=\""
                       + alt + "\">");
        }
    }

    /**
     * Wraps plain text in a single div. &nbsp; entities and no-break spaces become spaces before
     * escaping, otherwise "&nbsp;" would come out as "&amp;nbsp;"; newlines become <br> after
     * escaping. Example: "a&nbsp;<b>\nc" becomes "<div>a &lt;b&gt;<br>c</div>".
     */
    public void insertText(String text) {
        if (jsBridge != null && text != null) {
            String htmlText = text.toString();
            if (htmlText != null) {
                String plain = htmlText.replace("&nbsp;", " ")
                                       .replace("\u00A0", " ");
                insertHtml("<div>" + TextUtils.htmlEncode(plain).replace("\n", "<br>") + "</div>");
            }
        }
    }

    /**
     * Requires JavaScript to be enabled, which insertImage and insertText ensure by checking the
     * bridge first. A view that has never been focused first calls requestEditorFocus, which sends
     * the bridge's setCaretPosInBeginning, and null is passed as the bridge's second argument.
     */
    public void insertHtml(String html) {
        if (!getHasFocus()) {
            requestEditorFocus();
        }
        jsBridge.insertHtml(this, null, html);
    }

    public void insertImageAt(String nodeId, int width, int height) {
        if (jsBridge != null) {
            jsBridge.setImageSize(this, nodeId, width, height);
        }
    }

    public void replaceText(String nodeId, String alt) {
        if (jsBridge != null) {
            jsBridge.setImageSrc(this, nodeId, alt);
        }
    }

    /**
     * The Message goes to the bridge's getImageNodeRect for the given image id.
     */
    public void getTextAsync(String imageId, Message imageRect) {
        if (jsBridge != null) {
            jsBridge.getImageNodeRect(this, imageId, imageRect);
        }
    }

    public void requestEditorFocus() {
        if (jsBridge != null) {
            jsBridge.setCaretPosInBeginning(this);
        }
    }

    public void getContentInfo(ValueCallback<JavaScriptHelper.ImageInfo> cb) {
        if (jsBridge != null) {
            jsBridge.parseSelection(this, cb);
        }
    }

    public void setLinkText(String content, String link) {
        if (jsBridge != null) {
            jsBridge.execCommand(this, content, link);
        }
    }

    public void clearFormatting() {
        if (jsBridge != null) {
            jsBridge.disableAutoZoom(this);
        }
    }

    public void setPadding(float left, float top, float right, float bottom) {
        if (jsBridge != null) {
            jsBridge.setCustomizeBodyMargin(this, left, top, right, bottom);
        }
    }

    public void setTextSelectionColor(int color) {
        if (jsBridge != null) {
            jsBridge.setTextSelectionColor(this, color);
        }
    }

    public void getPlainTextAsync(Message message) {
        if (jsBridge != null) {
            jsBridge.requestCursorPosition(this, message);
        }
    }

    public void setOnContentChangedListener(OnContentChangedListener listener) {
        if (jsBridge != null) {
            jsBridge.setContentChangedListener(this, listener);
        }
    }

    public void setSpellCheckStyle(int style) {
        if (jsBridge != null) {
            jsBridge.setSpellCheckStyle(this, style);
        }
    }

    public void toggleSpellCheck() {
        if (jsBridge != null) {
            jsBridge.setContentClickHandler(this);
        }
    }

    /**
     * Hands the callback to the bridge's doSpellCheck, which is where any result is delivered.
     */
    public void getPlainText(ValueCallback<String> cb) {
        if (jsBridge != null) {
            jsBridge.doSpellCheck(this, cb);
        }
    }

    public void applyStyle(SpellCheckUtils.WordSegment wordSegment) {
        if (jsBridge != null) {
            jsBridge.markMissSpelling(this, wordSegment);
        }
    }

    public void applyStyleWithValue(SpellCheckUtils.WordSegment wordSegment, String word) {
        if (jsBridge != null) {
            jsBridge.unMarkMissSpellingAfterSelected(this, wordSegment, word);
        }
    }

    public void setEditable(boolean editable) {
        if (jsBridge != null) {
            jsBridge.unMarkBeforeSpellCheck(this, editable);
        }
    }

    public void hideSoftKeyboard() {
        if (jsBridge != null) {
            jsBridge.markHighlightMissSpelling(this);
        }
    }

    public void showSoftKeyboard() {
        if (jsBridge != null) {
            jsBridge.unMarkHighlightMissSpelling(this);
        }
    }

    public void notifyLayoutChanged() {
        if (jsBridge != null) {
            jsBridge.scrollIntoCursor(this);
        }
    }

    /**
     * Puts SelActionModeCallback behind the platform's callback: each event reaches the wrapped
     * callback first, whose return value is the one reported, and then menuHelper. It also keeps
     * inActionMode and actionMode in step with the mode's life.
     */
    private class ActionModeCallbackWrapper extends ActionMode.Callback2 {

        ActionMode.Callback callback = null;

        public ActionModeCallbackWrapper(ActionMode.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            inActionMode = true;
            boolean ret = callback.onCreateActionMode(mode, menu);
            menuHelper.onCreateActionMode(mode, menu);
            return ret;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean ret = callback.onPrepareActionMode(mode, menu);
            menuHelper.onPrepareActionMode(mode, menu);
            return ret;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = callback.onActionItemClicked(mode, item);
            menuHelper.onActionItemClicked(mode, item);
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            callback.onDestroyActionMode(mode);
            menuHelper.onDestroyActionMode(mode);
            inActionMode = false;
            actionMode = null;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
            menuHelper.getContentRect(mode, view, outRect);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (DebugFlags.debugLog) Logger.debug("EditableWebView", "startActionMode");
        actionMode = super.startActionMode(new ActionModeCallbackWrapper(callback), type);
        return actionMode;
    }

    public void setActionBarVisibility(int visibility) {
        if (menuHelper != null) {
            menuHelper.performActionItem(visibility);
        }
    }

    public EditableWebViewInputConnection getInputConnection() {
        return inputConnection;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (DebugFlags.debugLog) Logger.debug("EditableWebView", "onCreateInputConnection>");
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) {
            return null;
        } else {
            inputConnection = new EditableWebViewInputConnection(this, context, outAttrs, ic,
                                                                 activityRef);
            outAttrs.imeOptions = imeOptions;
            outAttrs.inputType = inputType;
            return inputConnection;
        }
    }

    public void release() {
        if (jsBridge != null) {
            jsBridge.commitInput();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            hasFocus = true;
            setFullScreenMode(context, true);
            ImeUtil.setSoftInputVisible(context, this, true);
            ComposeActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.setComposeEnabled(fullScreenMode);
            }
        }
    }

    public boolean getHasFocus() {
        return hasFocus;
    }

    public void setFullScreenMode(Context context, boolean enable) {
        // The cast means this view must be built with an Activity context. Entering needs enable,
        // multi-window mode and an empty container; it hides the scroll view, shows the container,
        // moves the view there and refocuses it. Any other call returns the view to layout when
        // layout is empty, meaning the view isn't in it, and the container exists.
        boolean inMultiWindowMode = ((Activity)context).isInMultiWindowMode();

        if (DebugFlags.debugLog) {
            Logger.debug("EditableWebView", "setFullScreenMode>" + enable + ", " + inMultiWindowMode);
        }

        ComposeActivity activity = activityRef.get();

        // Stops for a collected, finishing or destroyed activity, so no view is moved into a
        // hierarchy being torn down.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        FrameLayout layout = layoutRef.get();
        ScrollView scroll = scrollRef.get();

        if (layout == null || scroll == null) {
            return;
        }

        if (enable && inMultiWindowMode) {
            FrameLayout fullScreenContainer = getFullScreenContainer();
            if (fullScreenContainer != null && fullScreenContainer.getChildCount() == 0) {
                scroll.setVisibility(View.GONE);
                fullScreenContainer.setVisibility(View.VISIBLE);
                // The view must leave its current parent first, because addView throws for a view
                // that already has one.
                layout.removeView(this);
                fullScreenContainer.addView(this, new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.FILL_PARENT,
                                                FrameLayout.LayoutParams.FILL_PARENT));
                // Removing a focused view clears its focus, so focus is requested again and the
                // bridge is asked to scroll the caret into view.
                requestFocus();
                notifyLayoutChanged();
            }
        } else if (layout != null && layout.getChildCount() == 0) {
            FrameLayout fullScreenContainer = getFullScreenContainer();
            if(fullScreenContainer != null) {
                scroll.setVisibility(View.VISIBLE);
                fullScreenContainer.setVisibility(View.GONE);
                fullScreenContainer.removeView(this);
                layout.addView(this, new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.FILL_PARENT,
                                                FrameLayout.LayoutParams.FILL_PARENT));
            }
        }
    }

    /**
     * Null when the activity has been collected, is finishing or is marked cancelled; otherwise
     * the activity's full-screen container.
     */
    private FrameLayout getFullScreenContainer() {
        ComposeActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing() && !activity.isCancelled) {
            return activity.getFullScreenWebView();
        } else {
            return null;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setFullScreenMode(context, false);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
