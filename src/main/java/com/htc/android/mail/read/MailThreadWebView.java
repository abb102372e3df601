package com.htc.android.mail.read;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.htc.feature.FeatureCheck;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.util.BodyLinkParser;
import com.htc.android.mail.util.MailWebViewClient;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.MailThreadViewPager;
import com.htc.android.mail.widget.ReadScreenExpandItem;
import com.htc.lib2.opensense.internal.SystemWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Implements ScrollCallbacks so listeners added through addScrollListener hear each scroll
 * position change, and the scale listener so the list view is told before a zoom change takes
 * effect.
 */
public class MailThreadWebView extends WebView implements ScrollCallbacks, WebViewScaleController.ScaleChangeListener
{
	/**
	 * Separator for the offset lists the bridge hands back to page scripts; the injected linkify
	 * script splits on the same comma, so both sides must agree.
	 */
	private static final String SPLITSTR = ",";
    private static final String TAG = "MailThreadWebView";
    Context context;
    /**
     * Must be set through setListView before any linkify check, reset, scale change or bridge
     * lookup, because those paths dereference it without a null check.
     */
    MailThreadListView listView;

    /**
     * Posted two seconds after onRenderComplete and removed again by resetWebView and destroy, so
     * it does not fire for content that has been cleared.
     */
    Runnable renderCompleteRunnable = new DismissCoverViewRunnable(this);
    /**
     * Posted one second after onRenderComplete, and only while the software layer is on;
     * resetWebView and destroy cancel it.
     */
    private final Runnable softwareLayerRunnable = new NotifyRenderedRunnable(this);

    /**
     * Tracks the custom fling state. computeScroll clears its flinging and locked flags when the
     * scroller finishes, and CheckNeedLinkfyRunnable skips linkify while it reports scrolling or
     * locked.
     */
    private ScrollGestureHandler flingHandler;
    /**
     * Set by both startActionMode overloads and cleared by the wrapper when the mode is destroyed,
     * so finishActionMode only acts on a live mode.
     */
    private ActionMode actionMode;
    private final int bufferSize = 1000;
    /**
     * Notified in registration order from onScrollChanged; null listeners are refused, but the
     * same listener can be added twice and is then called twice.
     */
    private ArrayList<ScrollCallbacks.OnPageScrollListener> scrollListeners = new ArrayList<>();
    /**
     * When true, the next load and the viewport width use the scale captured at setup instead of
     * the current zoom.
     */
    private boolean enableDefaultInitialScale = false;
    /**
     * Offscreen RGB_565 copy of the page, used only while useSoftwareLayer is set. onDraw creates
     * it at the view's size, and recycleCachedBitmap frees it together with cacheCanvas.
     */
    private Bitmap cachedBitmap;
    /**
     * Scale read right after setup, before any content loads; it is the reference for deciding
     * that the user has zoomed out.
     */
    private float initialScale;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean touching;
    /**
     * Recomputed by updateDoubleTapZoom from the page width that the script reports.
     */
    public boolean doubleTapZoomEnabled = true;
    WebViewScaleController overlayController;
    private WebViewHandler handler;
    /**
     * Volatile because beforeParsingBodyText reads it on the bridge thread while the UI thread
     * sets it.
     */
    volatile boolean isFirstLaunch = false;
    /**
     * Last horizontal scroll the page reported through checkCanDoubleTapZoom.
     */
    public int scrollX = 0;

    /**
     * Strings searched with indexOf in findSpecialNumbers and reported as extra phone ranges next
     * to the native result.
     */
    private static final String[] SPECIAL_NUMBERS = { "4710 88888", "88888"};

    /**
     * Held weakly so the view and its handler do not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef;

    ReadThreadActivity.ReadScreenCallback threadActivity;
    private WebViewConfigController viewportController;
    /**
     * Static, so it is read from shared preferences once per process and shared by all instances:
     * -1 means not read yet, and only 1 enables URL linkify.
     */
    private static int parseUrlPref = -1;
    /**
     * Same scheme for phone numbers. It stays -1 when the device reports no phone support, which
     * leaves phone linkify off.
     */
    private static int parsePhoneNumberPref = -1;
    private JsInterface jsInterface;
    private Canvas cacheCanvas;
    boolean useSoftwareLayer = false;
    boolean renderComplete = false;
    private String showLoadingText;
    private TouchGestureHandler gestureHelper;
    private WebSettings settings;
    /**
     * Kept so message 7 can route tapped phone or address URLs through it; releaseListeners nulls
     * it, after which those messages are ignored.
     */
    private WebViewClient webViewClient;
    private boolean initialBlankContent = false;
    /**
     * Non-null while a delayed linkify check is posted; the runnable clears it when it runs, so at
     * most one check is queued at a time.
     */
    private CheckNeedLinkfyRunnable checkLinkfyRunnable;
    /**
     * Vertical ranges {top, bottom} in page units that have been linkified since the last clear.
     * Every access synchronizes on the list itself.
     */
    private ArrayList<int[]> parsedBlocks = new ArrayList<int[]>();
    private View.OnCreateContextMenuListener contextMenuListener = new ImageContextMenuListener(this);
    /**
     * Queues scripts until the current page has loaded; each loadDataWithBaseURL resets its base
     * URL and its queue.
     */
    private JsExecuteHelper jsExecuteHelper;
    /**
     * Set by other code and returned to page scripts through getDivHeightJSONStr on the bridge
     * thread, hence volatile.
     */
    public volatile String divHeightJson;
    /**
     * Display density, used to turn the page's CSS width into pixels in updateDoubleTapZoom.
     */
    private final float density;
    private WebView.PictureListener pictureListener = new PictureReadyListener(this);

    public MailThreadWebView(Context context, WeakReference<Activity> activityRef, ReadThreadActivity.ReadScreenCallback listener)
    {
        super(context);
        this.context = context;
        this.activityRef = activityRef;
        threadActivity = listener;
        density = context.getResources().getDisplayMetrics().density;
        // init2 runs last because it reads context, activityRef and threadActivity, which must
        // already be assigned.
        init2();
    }

    public void setIsFirstLaunch(boolean isFirstLaunch) {
        if (DebugFlags.debugLog)
            Logger.debug(TAG, "set mIsLaunchWaitWebViewReady: " + isFirstLaunch);
        this.isFirstLaunch = isFirstLaunch;
    }

    public boolean isFirstLaunch() {
        return isFirstLaunch;
    }

    public float getDefaultInitialScale() {
        return initialScale;
    }

    public boolean isInitialBlankContent() {
        return initialBlankContent;
    }

    public void setIsInitialBlankContent(boolean isInitialBlankContent) {
        initialBlankContent = isInitialBlankContent;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(TAG, "canScrollHorizontally() direction: " + direction + ", super: " + super.canScrollHorizontally(direction));
        }

        // While the pager's swipe helper is tracking a gesture, a pointer over an overlay child
        // stops the page from scrolling sideways, so the swipe goes to the pager. The exception is
        // an expand item whose content area contains the pointer.
        MailThreadViewPager.SwipeHelper swipeHelper = threadActivity.getSwipeHelper();

        if (swipeHelper != null && swipeHelper.isActive() && swipeHelper.getEvent() != null) {
            float pointerY = swipeHelper.getEvent().getY();
            int webViewScrollY = getScrollY();
            ViewGroup container = (ViewGroup) getParent();
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "    => Y: " + pointerY);
            }
            // Children 0 and 1 of the parent are skipped, and only later children are treated as
            // overlays. Each overlay's top and bottom, in the parent's coordinates, are compared
            // with the pointer's y; the page's scrollY is only logged.
            for (int i = 2, count = container.getChildCount(); i < count; i++) {
                View overlayView = container.getChildAt(i);
                if (pointerY >= overlayView.getTop() && pointerY < overlayView.getBottom()) {
                    if (DebugFlags.verboseCharsetLog) {
                        Logger.debug(TAG, "    => in overlayView area, view: " + overlayView + "\n"
                                + "       top: " + overlayView.getTop() + ", bottom: " + overlayView.getBottom() + ", webview scrollY: " + webViewScrollY);
                    }
                    // Breaking out defers to WebView's own answer, so the page can still pan
                    // sideways inside the item's content area.
                    if (overlayView instanceof ReadScreenExpandItem && ((ReadScreenExpandItem) overlayView).isLocatedInContentView(pointerY)) {
                        break;
                    }
                    if (DebugFlags.verboseCharsetLog) {
                        Logger.debug(TAG, "canScrollHorizontally<<< false");
                    }
                    return false;
                }
            }
        }

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(TAG, "canScrollHorizontally<<< super.canScrollHorizontally()");
        }

        return super.canScrollHorizontally(direction);
    }

    /**
     * Hands the position straight to the overlay controller's scale-change handling.
     */
    public void dispatchOverlayScroll(float x, float y) {
        overlayController.onScaleChanged(x, y);
    }

    public void linkfy(boolean clearHistory) {
        // -1 tells performLinkfy to use the view's own height.
        linkfyWithHeight(clearHistory, -1);
    }

    /**
     * Waits 50 ms and posts only when no check is pending, so a burst of calls yields one attempt.
     * The runnable itself skips the work while a scroll or lock is active.
     */
    public void scheduleLinkfyCheck() {
        if (checkLinkfyRunnable == null) {
            checkLinkfyRunnable = new CheckNeedLinkfyRunnable();
            postDelayed(checkLinkfyRunnable, 50);
        }
    }

    public void performLinkfyIfContentReady(final boolean clearHistory) {
        // Linkifies only once the expanded message's details are loaded. A missing adapter or item
        // is logged and nothing else happens.
        MailThreadAdapter adapter = listView.getMailThreadAdapter();
        if (adapter == null) {
            if (DebugFlags.debugLog)
                Logger.warn(TAG, "performLinkfyIfContentReady > mailThreadAdapter is null");
        } else {
            ReadScreenUtil.MessageData data = adapter.getExpandedItem();
            if (data == null) {
                if (DebugFlags.debugLog)
                    Logger.warn(TAG, "performLinkfyIfContentReady > data is null");
            } else if (data.isDetailLoaded()) {
                linkfyWithHeight(clearHistory, -1);
            }
        }
    }

    public void linkfyWithHeight(final boolean clearHistory, int visibleHeight) {
        // Only a stored value of 1 turns each kind on; -1 (unread, or no phone support) and any
        // other value leave it off.
        boolean bPerformPhone = parsePhoneNumberPref == 1;
        boolean bPerformUrl = parseUrlPref == 1;

        if (DebugFlags.debugLog)
            Logger.info(TAG, "performLinkfy:phone:" + bPerformPhone + ", url:" + bPerformUrl + ", clearHistory:" + clearHistory);

        // A full pass forgets every remembered block, so performLinkfy processes the current
        // screen again even if a block already covered it.
        if (clearHistory) {
            synchronized (parsedBlocks) {
                parsedBlocks.clear();
                Logger.info(TAG, "mParsedBlocks.clear():"+parsedBlocks.size());
            }
        }

        performLinkfy(bPerformPhone, bPerformUrl, clearHistory, visibleHeight);
    }

    public void performLinkfy(boolean bPerformPhone, boolean bPerformUrl, boolean clearHistory,int visibleHeight) {
        // Converts view pixels to page units by dividing by the zoom scale, then runs the injected
        // script over the visible rows unless a remembered block already covers them.
        float scale = getScale();

        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "performLinkfy, scale: " + scale + ", scrollY: " + getScrollY());
        }

        // With both kinds off, no script runs and no block is recorded.
        if (!bPerformPhone && !bPerformUrl) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "No Need to perform linkfy");
            }
        } else {
        	int linkfyHeight = getHeight();
        	
        	// a positive given height replaces the view height
        	if(visibleHeight!=-1 && visibleHeight>0)
        		linkfyHeight = visibleHeight;


            // Page-unit range of the visible area. For example, scrollY 600, height 800 and scale
            // 2.0 give top 300 and bottom 700; a negative scroll is clamped to 0 first.
            float webTextHeight = Math.max(0, getScrollY()) / scale;
            float visibleTextHeight = linkfyHeight / scale;

            int top = 0;
            top = (int) (webTextHeight);
            int bottom = top + (int) (visibleTextHeight);

            // Incremental passes stop early only when one block fully contains the range. A range
            // that straddles two blocks is parsed again.
            if (!clearHistory && isParsedBlock(top, bottom)) {
                synchronized (parsedBlocks) {
                    Logger.info(TAG, "performLinkfy: block size:"+parsedBlocks.size());
                }
                Logger.info(TAG, "performLinkfy: Parsed, return : top=" + Integer.toString(top) + ", bottom=" + Integer.toString(bottom));
                return;
            }
            // The bridge returns flat comma lists of start,end pairs with an exclusive end, and
            // the script pairs them up two at a time, so any change to parseUrl or
            // parsePhoneNumber must keep that format.
            StringBuilder builder = new StringBuilder();

            builder.append("javascript:(")
                .append("function (top, bottom, parseVisibleOnly, maxText, isParsePhone, isParseUrl) {")
                .append("   var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);")
                .append("   var node;")
                .append("   var nodesToReplace = new Array();")
                .append("   while(node = walker.nextNode()) {")
                .append("       if (node.parentNode != null && node.parentNode.nodeName.toLowerCase() === 'a' && node.parentNode.href !== \"\") {")
                .append("           continue;")
                .append("       }")
                .append("       var text = node.nodeValue;")
                .append("       var visible = false;")
                .append("       var partialVisible = false;")
                .append("       if (node.parentNode != null) {")
                .append("           if (node.nodeValue !== undefined && node.nodeValue.trim().length > 0) {")
                .append("               if (document.createRange) {")
                .append("                   var range = document.createRange();")
                .append("                   range.selectNodeContents(node);")
                .append("                   if (range.getBoundingClientRect) {")
                .append("                       var rect = range.getBoundingClientRect();")
                .append("                       if (rect) {")
                .append("                           if (rect.top > bottom) { break; }")
                .append("                            visible = (rect.top >= top && rect.bottom <= bottom);")
                .append("                           if (!visible) {")
                .append("                               if ((rect.top >= top && rect.top <= bottom) || (rect.bottom >= top && rect.bottom <= bottom)) {")
                .append("                                   partialVisible = true;")
                .append("                                   visible = true;")
                .append("                               }")
                .append("                           }")
                .append("                       }")
                .append("                   }")
                .append("                   range.detach();")
                .append("               }")
                .append("           }")
                .append("       }")
                .append("       if (!visible) {")
                .append("           continue;")
                .append("       }")
                .append("       var parsedResultFromLib = new Array(2);")
                .append("       parsedResultFromLib[0] = '';")
                .append("       parsedResultFromLib[1] = '';")
                .append("       if (isParseUrl) {")
                .append("           parsedResultFromLib[0] = JSInterface.parseUrl(text);")
                .append("       }")
                .append("       if (isParsePhone) {")
                .append("           parsedResultFromLib[1] = JSInterface.parsePhoneNumber((partialVisible && text.length > maxText) ? text.substring(0, maxText) : text);")
                .append("       }")
                .append("       for (var i=0; i<parsedResultFromLib.length; i++) {")
                .append("           if (parsedResultFromLib[i].length > 0) {")
                .append("               var resultArray = parsedResultFromLib[i].split(\",\");")
                .append("               var startArray = [];")
                .append("               var endArray = [];")
                .append("               for (var j=0; j<resultArray.length; j+=2) {")
                .append("                   startArray.push(parseInt(resultArray[j]));")
                .append("                   endArray.push(parseInt(resultArray[j+1]));")
                .append("               }")
                .append("               var tmpObj = new Object();")
                .append("               tmpObj.node = node;")
                .append("               tmpObj.text = text;")
                .append("               tmpObj.startArray = startArray;")
                .append("               tmpObj.endArray = endArray;")
                .append("               tmpObj.type = i;")
                .append("               nodesToReplace.push(tmpObj);")
                .append("           }")
                .append("       }")
                .append("   }")
                .append("   for (var i=0; i<nodesToReplace.length; i++) {")
                .append("       var item = nodesToReplace[i];")
                .append("       var fragment = document.createDocumentFragment();")
                .append("       var content = item.text;")
                .append("       var tmpEnd = 0;")
                .append("       for (var j=0; j<item.startArray.length; j++) {")
                .append("           var s = item.startArray[j] - tmpEnd;")
                .append("           var e = item.endArray[j] - tmpEnd;")
                .append("           if (s > 0) {")
                .append("               fragment.appendChild(document.createTextNode(content.substring(0, s)));")
                .append("           }")
                .append("           var target = content.substring(s, e);")
                .append("           var newlink = document.createElement('a');")
                .append("           if (item.type == 0) {")
                .append("              if (target.substring(0,4).toUpperCase() == \"WWW.\") {")
                .append("                  newlink.href = 'http://' + target;")
                .append("              } else {")
                .append("                  newlink.href = target;")
                .append("              }")
                .append("           } else {")
                .append("               newlink.href = \"tel:\" + target;")
                .append("           }")
                .append("           var realTarget = target.replace(new RegExp('&','gm'),'&amp');")
                .append("           newlink.innerHTML = realTarget;")
                .append("           fragment.appendChild(newlink);")
                .append("           if (item.endArray[j] < item.text.length) {")
                .append("               content = content.substring(e);")
                .append("           } else {")
                .append("               content = \"\";")
                .append("           }")
                .append("           tmpEnd += e;")
                .append("       }")
                .append("       if (content.length > 0) {")
                .append("           fragment.appendChild(document.createTextNode(content));")
                .append("       }")
                .append("       if (item.node != null && item.node.parentNode != null) {")
                .append("           item.node.parentNode.replaceChild(fragment, item.node);")
                .append("       }")
                .append("   }")
                .append(" })(")
                    .append(Integer.toString(0))
                    .append(", ")
                    .append(Integer.toString((int)(linkfyHeight / scale)))
                    .append(", ")
                    .append("true")
                    .append(" , ")
                    .append("4000")
                    .append(",")
                    .append(bPerformPhone ? "true" : "false")
                    .append(",")
                    .append(bPerformUrl ? "true" : "false")
                .append(")");

            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "performLinkfy: execute method");
            }
            // The block is recorded right after the script is queued, not when the script
            // finishes.
            evaluateJavascript(builder.toString(), null);
            addParsedBlock(top, bottom);
        }
    }

    // merges the range into an overlapping or adjoining block, otherwise adds it as a new block
    private void addParsedBlock(int top, int bottom) {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "addParsedBlock:" + top + "," + bottom);
        }

        boolean shouldAdd = true;

        // Example: with a block [300,700], adding [100,500] reaches it (gap 200, height 400) and
        // gives [100,700]; adding [650,1050] starts inside it and gives [300,1050]; adding
        // [1200,1600] becomes a new block. Only the first matching block changes, and existing
        // blocks are not merged with one another.
        int minThresholds = bottom - top;
        int newTop = top;
        int newBottom = bottom;

        synchronized (parsedBlocks) {
            for (Iterator<int[]> it = parsedBlocks.iterator(); it.hasNext();) {
                int[] pair = it.next();
                int xBound = pair[0];
                int yBound = pair[1];

                if (top < xBound) {
                    // The new range starts above this block and is at least as tall as the gap, so
                    // it reaches the block's top.
                    if (minThresholds >= xBound - top) {
                        pair[0] = newTop;
                        pair[1] = Math.max(newBottom, pair[1]);
                        shouldAdd = false;
                        break;
                    }
                } else if (top >= xBound && top <= yBound) {
                    pair[1] = Math.max(newBottom, pair[1]);
                    shouldAdd = false;
                    break;
                }
            }

            if (shouldAdd)
                parsedBlocks.add(new int[] {
                        newTop, newBottom
                });
        }
    }

    /**
     * True only when a single block contains the whole range; an empty list gives false.
     */
    private boolean isParsedBlock(int top, int bottom) {
        synchronized (parsedBlocks) {
            for (Iterator<int[]> it = parsedBlocks.iterator(); it.hasNext();) {
                int[] pair = it.next();
                if (top >= pair[0] && bottom <= pair[1])
                    return true;
            }
        }
        return false;
    }

    @Override
    public void computeScroll() {
        // When the custom fling's scroller has finished, the fling and lock flags are cleared and
        // a linkify check is queued for the area now shown.
        super.computeScroll();
        if (flingHandler.isFlinging()) {
            if (flingHandler.getScroller().computeScrollOffset()) {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug(TAG, "still do animation, y: " + flingHandler.getScroller().getCurrY() + ", scrollY: " + getScrollY());
                }
            } else {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug(TAG, "finish animation");
                }
                flingHandler.setFlinging(false);
                flingHandler.setLocked(false);
                scheduleLinkfyCheck();
            }
        }
    }

    public ScrollGestureHandler getFlingHandler() {
        return flingHandler;
    }

    private void init2() {
        if (DebugFlags.debugLog)
            Logger.debug(TAG, "init()");

        // The -1 check limits the preference read to the first view created in the process.
        if (parseUrlPref==-1){
            parseUrlPref = SharedPreferencesUtil.getParseUrlPref(context);
            if(DebugFlags.debugLog)Logger.debug(TAG, "SharedPreferencesUtil.getParseUrlPref(context) " + parseUrlPref);
        }

        if (FeatureCheck.isPhoneSupported(context.getApplicationContext())){
            if (parsePhoneNumberPref==-1){
                parsePhoneNumberPref = SharedPreferencesUtil.getParsePhoneNumberPref(context);
                if(DebugFlags.debugLog)Logger.debug(TAG, "SharedPreferencesUtil.getParsePhoneNumberPref(context)" + parsePhoneNumberPref);
            }
        }

        setOverScrollMode(OVER_SCROLL_NEVER);

        WebSettings webSettings = getSettings();
        settings = webSettings;
        // Network loads are blocked from the start; blockNetworkLoads can reassert this later
        // while settings is still held.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMinimumFontSize(MailUtils.minFontSize);
        // JavaScript must be on for the linkify, measuring and onload bridge calls to work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBlockNetworkLoads(true);
        setPictureListener(pictureListener);
        webViewClient = new MailWebViewClient(activityRef, threadActivity);
        setWebViewClient(webViewClient);
        // The handler is built on the constructing thread, so its messages run on that thread's
        // looper. It is created before the bridge because the bridge holds it.
        handler = new WebViewHandler(context, this, activityRef);
        jsInterface = new JsInterface(this, handler);
        // JSInterface is the name that injected and page scripts call, for example
        // JSInterface.parseUrl and window.JSInterface.documentBodyCopyComplete.
        addJavascriptInterface(jsInterface, "JSInterface");
        // Captured before any content loads, and used later as the zoom-out reference and the
        // default load scale.
        initialScale = getScale();
        if(showLoadingText==null)
            showLoadingText = context.getResources().getString(R.string.progress_load_mails);

        setWebChromeClient(new ConsoleLogChromeClient(this));

        overlayController = new WebViewScaleController(context, this, this);
        viewportController = new WebViewConfigController(context, this);
        flingHandler = new ScrollGestureHandler(context, this);
        gestureHelper = new TouchGestureHandler(context);

        setOnCreateContextMenuListener(contextMenuListener);

        jsExecuteHelper = new JsExecuteHelper(this);

    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Size and configuration changes go to the viewport controller, which holds the
        // rotation-restore state that getLoadDataScale and getViewportWidth consult.
        viewportController.onSizeChanged(w, h, ow, oh);
    }

    public void prepareViewport(Context context, boolean requestCancel){
    	viewportController.onActivityConfigurationChanged(context,requestCancel);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        viewportController.onConfigurationChanged2(newConfig);
    }

	/**
	 * Asks the page whether the first image whose src equals imageUrl has loaded. The callback
	 * receives the JSON text true or false, and gets false when no image matches. A null imageUrl
	 * is searched for as the text "null".
	 */
	public static void checkIfHttpImageLoaded(WebView webview, String imageUrl, ValueCallback<String> resultCallback) {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "checkIfHttpImageLoaded>");
        }

        // escape the URL for use inside a JavaScript string literal
        String escapedUrl = String.valueOf(imageUrl).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");

        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not escaped a second time.
        StringBuilder builder = new StringBuilder();

        builder.append("(function() {\n")
            .append("    for(var i = 0; i < document.images.length; ++i) {\n")
            .append("        var image = document.images[i];\n")
            .append("        if (image.src == \"").append(escapedUrl).append("\"){\n")
            .append("            if (image.naturalWidth == 0) {\n")
            .append("                return false;\n")
            .append("            } else {\n")
            .append("                return true;\n")
            .append("            }\n")
            .append("        }\n")
            .append("    }\n")
            .append("    return false;\n")
            .append("})();");
        // An image that has not decoded reports naturalWidth 0, which is what the loaded test
        // relies on.
        webview.evaluateJavascript(builder.toString(), resultCallback);
    }

    public MailThreadListView getListView() {
        return listView;
    }

    public void setListView(MailThreadListView listView) {
        this.listView = listView;
    }

    public String getShowLoadingText() {
        return showLoadingText;
    }

    public float getInitialScale() {
        return initialScale;
    }

    public void setEnableDefaultInitialScale(boolean enableDefaultInitialScale) {
        this.enableDefaultInitialScale = enableDefaultInitialScale;
    }

    /**
     * Chooses the scale for the next load: the setup scale when enableDefaultInitialScale is set,
     * otherwise the controller's pending rotation scale, otherwise the current zoom.
     */
    public float getLoadDataScale() {
        float scale = initialScale;
        if(enableDefaultInitialScale){
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "getLoadDataScale, default scale: " + initialScale);
            scale = initialScale;
        } else if (viewportController.isInitialScalePending()) {
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "getLoadDataScale, configuration scale = " + viewportController.getScale());
            scale = viewportController.getScale();
        } else {
            scale = getScale();
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "getLoadDataScale,  getScale = " + scale);
        }
        return scale;
    }

    public boolean isRotateRestoring() {
        return viewportController.isInitialScalePending();
    }

    public int getRestoreRotateScrollTop() {
        return viewportController.getSelectionTop();
    }

    /**
     * Returns the meta viewport width to emit: the controller's value while a rotation is being
     * restored, a wider width when zoomed out below the setup scale, or device-width otherwise.
     */
    public String getViewportWidth(float scale) {

        String viewportWidth = "device-width"; // default

        if (isRotateRestoring()) {
            viewportWidth = viewportController.getMetaViewportWidth();
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "resotre rotate, viewportWidth: " + viewportWidth);
            }
        } else if (!enableDefaultInitialScale && scale < initialScale) { // it's zoomed out
            // Example: 1080 pixels at scale 2.0 give "540.0", because Math.ceil returns a double.
            // The width of a fixed landscape footer is subtracted first when there is one.
            int viewportWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
            if (MailUtils.hasFixedLandscapeFooter(context))
                viewportWidthPixels -= ListItemUtil.getFixedLandscapeFooterWidth(context);

            viewportWidth = String.valueOf(Math.ceil(viewportWidthPixels / scale));

            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "zoom out scale: " + scale + ", viewportWidth: " + viewportWidth);
            }
        }

        return viewportWidth;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
        if (DebugFlags.debugLog)
            Logger.debug(TAG, "loadDataWithBaseURL: " + baseUrl);

        // New content invalidates every remembered linkify block.
        synchronized (parsedBlocks) {
            parsedBlocks.clear();
        }

        // setInitialScale takes a percentage, so a scale of 2.625 becomes 262 after the int cast.
        // When applyInitialScale returns true, this method sets no scale itself.
        if(enableDefaultInitialScale) {
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "loadDataWithBaseURL setInitialScale default scale = " + initialScale * 100);
            setInitialScale((int)(initialScale * 100));
        } else if(viewportController.applyInitialScale()){
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "loadDataWithBaseURL setInitialScale configuration scale = " + viewportController.getScale() * 100);
        } else{
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "loadDataWithBaseURL setInitialScale getScale = " + getScale() * 100);
            setInitialScale((int)(getScale() * 100));
        }
        jsExecuteHelper.setBaseUrl("email://" + baseUrl);
        super.loadDataWithBaseURL("email://" + baseUrl, data, mimeType, encoding, failUrl);
        // Logs a start marker when debug logging is on or the profiler.performance property equals
        // 1.
        if (DebugFlags.debugLog || SystemWrapper.SystemProperties.getInt("profiler.performance", 0) == 1 ) Logger.error("AutoTest", "[AutoProf](301) [OTHER][MAIL][LoadWebView][START]");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the overlay, fling and gesture helpers before WebView handles it,
        // whatever the action.
        int action = event.getActionMasked();
        overlayController.dispatchTouchEvent(event);
        flingHandler.onTouch(event);
        gestureHelper.handleTouchEvent(event);

        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (action == MotionEvent.ACTION_CANCEL) {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug(TAG, "CANCEL " + event.getActionIndex());
                }
            } else { // ACTION_UP
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug(TAG, "UP " + event.getActionIndex() + ", scale: " + getScale());
                }
            }

            // Either end of a gesture, up or cancel, clears the touching flag.
            touching = false;
            break;

        case MotionEvent.ACTION_DOWN:
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "DOWN " + event.getActionIndex());
            }
            touching = true;
            break;

        case MotionEvent.ACTION_MOVE:
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "MOVE " + event.getActionIndex());
            }
            break;

        case 5: // MotionEvent.ACTION_POINTER_DOWN:
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "POINTER_DOWN " + event.getActionIndex());
            }
            break;

        case 6: // MotionEvent.ACTION_POINTER_UP:
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "POINTER_UP " + event.getActionIndex());
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    public boolean isTouching() {
        return touching;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        actionMode = super.startActionMode(new ActionModeCallbackWrapper(callback), type);
        return actionMode;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        actionMode = super.startActionMode(new ActionModeCallbackWrapper(callback));
        return actionMode;
    }

    /**
     * Does nothing when no mode is active.
     */
    public void finishActionMode() {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "finish actionMode " + actionMode);
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Passes every callback to the wrapped one, and clears actionMode after onDestroyActionMode so
     * that finishActionMode does not finish a mode that has already ended.
     */
    private class ActionModeCallbackWrapper extends ActionMode.Callback2 {
        ActionMode.Callback wrappedCallback = null;

        public ActionModeCallbackWrapper(ActionMode.Callback wrappedCallback) {
            super();
            this.wrappedCallback = wrappedCallback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return wrappedCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return wrappedCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return wrappedCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            wrappedCallback.onDestroyActionMode(mode);
            actionMode = null;
        }

        /**
         * Requires the wrapped callback to be an ActionMode.Callback2, since it is cast to one.
         */
        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            ((ActionMode.Callback2) wrappedCallback).onGetContentRect(mode, view, outRect);
        }
    }

    @Override
    public void flingScroll(int vx, int vy) {
        super.flingScroll(vx, vy);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Cancels both posted runnables and frees the bitmap before WebView is torn down, so neither
     * runnable runs against a destroyed view.
     */
    @Override
    public void destroy() {
        recycleCachedBitmap();
        removeCallbacks(softwareLayerRunnable);
        removeCallbacks(renderCompleteRunnable);
        super.destroy();
    }

    /**
     * A second call finds the bitmap null and does nothing.
     */
    final void recycleCachedBitmap() {
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
            cacheCanvas = null;
        }
    }

    public void setUseSoftwareLayer(boolean use) {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "setUseSoftwareLayer: " + use);
        }
        this.useSoftwareLayer = use;
    }

    /**
     * Marks rendering as done and schedules the delayed runnables: the software-layer one after
     * one second when that layer is on, and the render-complete one after two seconds in every
     * case.
     */
    public void onRenderComplete() {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "onRenderComplete, mUseSoftwareLayer: " + useSoftwareLayer);
        }
        if (useSoftwareLayer) {
            postDelayed(softwareLayerRunnable, 1000);
        }
        renderComplete = true;

        postDelayed(renderCompleteRunnable, 2000);
    }

    /**
     * Draws normally first. With the software layer on, it also renders the page into the cached
     * bitmap and draws that bitmap over what was just drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // An OutOfMemoryError while drawing is logged and swallowed, so the rest of the frame
        // still runs.
        try
        {
            super.onDraw(canvas);
        }
        catch (OutOfMemoryError e)
        {
            Logger.debug(TAG, "out of memory in super.onDraw(canvas):" + e);
        }

        if (!useSoftwareLayer || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // Created once at the current size and reused; it is replaced only after
        // recycleCachedBitmap.
        if (cachedBitmap == null) {
            try {
                cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
                cacheCanvas = new Canvas(cachedBitmap);
            } catch (OutOfMemoryError e) {
                cachedBitmap = null;
                cacheCanvas = null;
                Logger.debug(TAG, "out of memory when createBitmap: " + e);
            }
        }
        // Bitmap allocation failed, so this frame keeps only the normal drawing.
        if (cachedBitmap == null) {
            // out of memory
            return;
        }

        // The view's canvas is already shifted by the scroll, so the page is drawn into the bitmap
        // translated by minus the scroll, and the bitmap is drawn back at the scroll offset. For
        // example, with scrollY 500 the bitmap holds rows 500 onward and is placed at y 500.
        int absX = getScrollX();
        int absY = getScrollY();

        cacheCanvas.save();
        cacheCanvas.translate(-absX, -absY);
        try {
            super.onDraw(cacheCanvas);
        } catch (OutOfMemoryError e) {
            Logger.debug(TAG, "out of memory in super.onDraw(mCanvas):" + e);
        }
        cacheCanvas.restore();
        canvas.drawBitmap(cachedBitmap, absX, absY, null);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.info(TAG, "onScrollChanged: " + oldl + " -> " + l + ", " + oldt + " -> " + t + "\n"
                    + "                 scroll: (" + getScrollX() + ", " + getScrollY() + ")\n" + "                 contentHeight: " + getContentHeight());
        }
        // Listeners hear the new position after WebView has processed the change.
        super.onScrollChanged(l, t, oldl, oldt);

        for (ScrollCallbacks.OnPageScrollListener listener : scrollListeners) {
            listener.onPositionChanged(l, t);
        }
    }

    public void addScrollListener(ScrollCallbacks.OnPageScrollListener listener) {
        if(listener == null){
             if (DebugFlags.debugLog) {
                Logger.debug(TAG, "addScrollListener, listener is null");
            }
        }
        else{
            scrollListeners.add(listener);
        }
    }

    /**
     * These expose View's protected scroll measurements to other classes.
     */
    public int getComputeVerticalScrollRange(){
        return this.computeVerticalScrollRange();
    }

    public int getComputeVerticalScrollOffset(){
        return this.computeVerticalScrollOffset();
    }

    public int getComputeVerticalScrollExtent(){
        return this.computeVerticalScrollExtent();
    }

    public int getComputeHorizontalScrollRange(){
        return this.computeHorizontalScrollRange();
    }

    public int getComputeHorizontalScrollOffset(){
        return this.computeHorizontalScrollOffset();
    }

    public int getComputeHorizontalScrollExtent(){
        return this.computeHorizontalScrollExtent();
    }

    /**
     * Detaches clients and listeners. With webViewClient null, queued URL messages are ignored;
     * with settings null, blockNetworkLoads does nothing.
     */
    public void releaseListeners() {
        super.setPictureListener(null);
        super.setOnCreateContextMenuListener(null);
        super.setOnLongClickListener(null);

        super.setWebViewClient(null);
        super.setWebChromeClient(null);
        webViewClient = null;

        jsInterface = null;
        settings = null;
    }

    /**
     * Turns network blocking back on only when it was off, and only while settings is still held.
     */
    public void blockNetworkLoads() {
        if (settings != null) {
            if (!settings.getBlockNetworkLoads()) {
                settings.setBlockNetworkLoads(true);
            }
        }
    }

    /**
     * Returns the view to its state before rendering: clears the content, shows the list's cover
     * view, cancels the delayed runnables, and drops the software layer and its bitmap.
     * onRenderComplete must run again to reschedule the runnables.
     */
    public void resetWebView() {
        if (DebugFlags.debugLog)
            Logger.debug(TAG, "reset()");
        clearView();
        renderComplete = false;
        listView.setCoverViewVisibility(View.VISIBLE);
        removeCallbacks(renderCompleteRunnable);
        setUseSoftwareLayer(false);
        recycleCachedBitmap();
        removeCallbacks(softwareLayerRunnable);
    }

    public void finishRotation() {
        viewportController.reset();
    }

    public boolean isRotateReloading() {
        return viewportController.isViewportReady();
    }

    public void setRotateReloading(boolean rotateReloading) {
        viewportController.setViewportReady(rotateReloading);
    }

    /**
     * Runs the script now when the page is ready; otherwise queues it until onload for the current
     * base URL.
     */
    public void runJavascript(String url) {
        jsExecuteHelper.executeJs(url);
    }

    /**
     * Runs once, on the next matching onload and before any queued scripts; a later call replaces
     * an earlier callback that has not run.
     */
    public void setPageFinishedJSRunnable(Runnable runnable) {
        jsExecuteHelper.setPageFinishedCallback(runnable);
    }

    public boolean isWebViewReady() {
        return jsExecuteHelper.isReady();
    }

    /**
     * Installs a body oncopy handler that calls documentBodyCopyComplete and lets the copy
     * proceed; the bridge turns that call into a toast on the UI thread. It replaces any earlier
     * body oncopy handler.
     */
    public static void setCopyCompleteShowToast(WebView webView) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(TAG, "setCopyCompleteShowToast()");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("(function() {\n")
            .append("    function onCopyHandler() {\n")
            .append(DebugFlags.debugLog ? "        console.log(\"setCopyCompleteShowToast()\");" : "")
            .append("        window.JSInterface.documentBodyCopyComplete();\n")
            .append("        return true;   // do copy\n")
            .append("    }\n")
            .append("    document.body.oncopy = onCopyHandler;\n")
            .append("})();");
        webView.evaluateJavascript(builder.toString(), null);
    }

    /**
     * Double-tap zoom is off only when the page is scrolled no further than its width and that
     * width in pixels fits the view. With density 3 and width 1080, a 360-unit page (1080 px)
     * turns it off, and a 400-unit page (1200 px) turns it on.
     */
    public void updateDoubleTapZoom(int scrollX, int contentWidth) {
        this.scrollX = scrollX;
        int width = getWidth();
        if (scrollX <= contentWidth && !(contentWidth * density > width)) {
            doubleTapZoomEnabled = false;
        } else {
            doubleTapZoomEnabled = true;
        }
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug(TAG, "canDoubleTapZoom() " + doubleTapZoomEnabled + ", s: " + scrollX + ", c: " + contentWidth
                    + ", webviewWidth: " + width + ", density: " + density);
        }
    }

    /**
     * Asks the adapter to refresh only when both the list view and its adapter exist.
     */
    public void notifyContentChanged() {
        if (listView != null && listView.getMailThreadAdapter() != null) {
            listView.getMailThreadAdapter().notifyContentChanged();
        }
    }

    @Override
    public void onBeforeScaleChange() {
        // Lets the list react before the zoom changes; listView must already be set.
        listView.onWebViewScaleChanged();
    }

    /**
     * Methods marked for JavaScript run on a WebView background thread, not the UI thread, so most
     * of them only hand work to WebViewHandler. Both references are weak, so the page cannot keep
     * the view or the handler alive.
     */
    private static class JsInterface {
        private WeakReference<MailThreadWebView> webViewRef;
        private WeakReference<WebViewHandler> handlerRef;

        public JsInterface(MailThreadWebView webView, WebViewHandler webViewHandler) {
            webViewRef = new WeakReference<>(webView);
            handlerRef = new WeakReference<>(webViewHandler);
        }

        /**
         * Posts message 10, which calls the page's windowOnLoadOperations() on the UI thread.
         */
        @JavascriptInterface
        public void updateWindowOnload() {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "updateWindowOnload()");
            }
            // The handler may already have been collected; the request is then dropped.
            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendWindowOnLoadOperations();
        }
        /**
         * Returns the volatile JSON string as it was last set, or the empty string once the view
         * is gone.
         */
        @JavascriptInterface
        public String getDivHeightJSONStr(){
            if(DebugFlags.debugLog){
                Logger.debug(TAG + " JSInterface", "getDivHeightJSONStr()");
            }
            MailThreadWebView webview = webViewRef.get();
            if(webview == null){
                if(DebugFlags.debugLog){
                    Logger.warn(TAG + " JSInterface", "webview is null");
                }
                return "";
            }
            if(DebugFlags.verboseCharsetLog)
                Logger.debug(TAG + " JSInterface", "    => divHeightJSONStr: " + webview.divHeightJson);
            return webview.divHeightJson;
        }

        /**
         * The flag arrives as text, and only "true" in any letter case posts an adapter refresh.
         */
        @JavascriptInterface
        public void onHeaderScriptStart(String isInitialBlankBody) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "onHeaderScriptStart: " + isInitialBlankBody);
            }

            final boolean isBlankBody = Boolean.parseBoolean(isInitialBlankBody);
            if(isBlankBody){
                WebViewHandler handler = handlerRef.get();
                if (handler == null) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(TAG + " JSInterface", "handler is null");
                    }
                    return;
                }
                handler.sendRefreshAdapter();
            }
        }

        /**
         * Both values arrive as strings and are parsed here, so a non-numeric value throws
         * NumberFormatException before anything is posted.
         */
        @JavascriptInterface
        public void checkCanDoubleTapZoom(String scrollX, String contentWidth) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "checkCanDoubleTapZoom: " + scrollX + ", " + contentWidth);
            }
            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendCheckDoubleTapZoom(Integer.parseInt(scrollX), Integer.parseInt(contentWidth));
        }

        /**
         * Called from the oncopy handler installed by setCopyCompleteShowToast; posts message 1 to
         * show the copied toast.
         */
        @JavascriptInterface
        public void documentBodyCopyComplete() {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "documentBodyCopyComplete()");
            }

            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendCopySuccess();
        }

        /**
         * Posts the launch-ready message only while isFirstLaunch is set.
         */
        @JavascriptInterface
        public void beforeParsingBodyText() {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "beforeParsingBodyText()");
            }
            MailThreadWebView webview = webViewRef.get();
            if (webview == null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "webview is null");
                }
                return;
            }
            if(webview.isFirstLaunch){
                WebViewHandler handler = handlerRef.get();
                if (handler == null) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(TAG + " JSInterface", "handler is null");
                    }
                    return;
                }
                handler.sendRotateComplete();
            }
        }

        /**
         * Returns the cached body text for the message id, or the empty string when the view,
         * adapter or message is missing. A non-numeric id makes parseLong throw.
         */
        @JavascriptInterface
        public String getBodyTagStyle(String messageIdStr) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "getBodyTagStyle()");
            }
            MailThreadWebView webview = webViewRef.get();
            if (webview == null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "webview is null");
                }
                return "";
            }

            MailThreadAdapter adapter = webview.listView.getMailThreadAdapter();
            if(adapter==null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "mailThreadAdapter is null");
                }
                return "";
            }

            long messageId = Long.parseLong(messageIdStr);
            ReadScreenUtil.MessageData data = adapter.getItemByMessageId(messageId);
            if(data==null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "data is null");
                }
                return "";
            }
            // return style to js
            return data.bodyTextCache;
        }

        /**
         * Same lookup as getBodyTagStyle, but returns the cached HTML.
         */
        @JavascriptInterface
        public String getMessageContent(String messageIdStr) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "getMessageContent()");
            }

            MailThreadWebView webview = webViewRef.get();
            if (webview == null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "webview is null");
                }
                return "";
            }

            MailThreadAdapter adapter = webview.listView.getMailThreadAdapter();
            if(adapter==null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "mailThreadAdapter is null");
                }
                return "";
            }

            long messageId = Long.parseLong(messageIdStr);
            ReadScreenUtil.MessageData data = adapter.getItemByMessageId(messageId);
            if(data==null){
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG + " JSInterface", "data is null");
                }
                return "";
            }
            // return body to js
            return data.bodyHtmlCache;
        }

        /**
         * Arrays and flags stay as strings here; WebViewHandler parses them on the UI thread,
         * where failures are caught.
         */
        @JavascriptInterface
        public void onMeasurePositionComplete(String[] messageIdArr, String[] topArr, String[] bottomArr, String isMessageContentUnchanged,
                String offsetY) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "onMeasurePositionComplete()");
            }
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface",
                        "    => top: " + Arrays.toString(topArr) + ", bottom: " + Arrays.toString(bottomArr) + ", id: " + Arrays.toString(messageIdArr)
                                + ", updateOverlayPosOnly: " + isMessageContentUnchanged + ", scrollTop: " + offsetY);
            }
            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendMeasurePositionComplete(new OverlayPositions(messageIdArr, topArr, bottomArr, isMessageContentUnchanged, offsetY));
        }

        /**
         * Posts message 4, which runs a full linkify only when this view's list is the current
         * one.
         */
        @JavascriptInterface
        public void checkNeedLinkfy() {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "checkNeedLinkfy()");
            }
            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendCheckNeedLinkfy();
        }

        /**
         * Posts the reported base URL; JsExecuteHelper compares it with the URL of the current
         * load.
         */
        @JavascriptInterface
        public void windowOnLoad(String baseUrl) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "windowOnLoad()");
            }
            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendWindowOnLoad(baseUrl);
        }

        /**
         * After content updates, posts message 6 so the page measures positions again through
         * measurePositions().
         */
        @JavascriptInterface
        public void updateMessageContentComplete() {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG + " JSInterface", "updateMessageContentComplete()");
            }
            WebViewHandler handler = handlerRef.get();
            if (handler == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "handler is null");
                }
                return;
            }
            handler.sendMeasurePositions();
        }

        /**
         * Finds the phone number or address under a tapped offset in text, then sends it as a tel:
         * or geo: URL through the handler to the WebViewClient.
         */
        @JavascriptInterface
        public void checkIfContainPhoneAddress(String text, String offset) {
            int touchPosition = Integer.parseInt(offset);
            // Empty text, or an offset outside the text, does nothing.
            if (!TextUtils.isEmpty(text) && touchPosition < text.length() && touchPosition >= 0) {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug(TAG + " JSInterface", "touchPosition: " + offset + ", touchText: " + text.charAt(touchPosition));
                }
                long start = System.currentTimeMillis();
                String address = PhoneAddressDetectUtil.nativeFindPhoneAddress(text);
                if (TextUtils.isEmpty(address)) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(TAG + " JSInterface", "can't find phone or address");
                    }
                } else {
                    if (DebugFlags.verboseCharsetLog)
                        Logger.debug(TAG + " JSInterface", "nativeFindPhoneAddress takes: " + (System.currentTimeMillis() - start) + " ms");
                    if (DebugFlags.debugLog) {
                        Logger.debug(TAG + " JSInterface", "result: " + address);
                    }
                    // the result is a list of (type, start, end) triples
                    String patternList[] = address.split(",");
                    // A trailing incomplete triple is ignored by the integer division.
                    int len = patternList.length / 3;
                    int index = -1;
                    int endIndex3 = -1;
                    int startIndex3 = -1;
                    int patternType3 = -1;
                    // find the pattern under the touch position and extend its end over following patterns of the same type
                    for (int i = 0; i < len; i++) {
                        // Before a match, every triple resets the tracked values to -1. Once a
                        // match is found, later triples of the same type push endIndex3 out, and
                        // the first triple of a different type stops the scan.
                        int startIndex = Integer.parseInt(patternList[i * 3 + 1]);
                        int endIndex = Integer.parseInt(patternList[i * 3 + 2]);
                        int patternType = Integer.parseInt(patternList[i * 3]);
                        if (patternType3 == -1 && touchPosition >= startIndex && touchPosition < endIndex) {
                            index = i;
                        } else if (patternType3 != -1) {
                            if (patternType != patternType3)
                                break;
                            startIndex = startIndex3;
                            patternType = patternType3;
                        } else {
                            endIndex = endIndex3;
                            patternType = patternType3;
                            startIndex = startIndex3;
                        }
                        startIndex3 = startIndex;
                        patternType3 = patternType;
                        endIndex3 = endIndex;
                    }
                    // extend the start over preceding patterns of the same type
                    if (index > 0) {
                        // Example: triples 300,0,5 then 300,6,10 then 2,12,20, with a touch at 7,
                        // match the second (index 1, range 6..10) and stop at type 2. This loop
                        // then extends back over the first to give 0..10, and since 300 is above
                        // 256 the result is tel: plus that text.
                        for (int i = index - 1; i >= 0; i--) {
                            int start3 = Integer.parseInt(patternList[i * 3 + 1]);
                            Integer.parseInt(patternList[i * 3 + 2]);
                            int m = Integer.parseInt(patternList[i * 3]);
                            if (patternType3 != -1) {
                                if (m != patternType3)
                                    break;
                            } else {
                                start3 = startIndex3;
                            }
                            startIndex3 = start3;
                        }
                    }
                    if (index >= 0) {
                        StringBuilder sb = new StringBuilder();
                        // Types above 256 become tel: URLs; all others become geo: queries.
                        sb.append(patternType3 > 256 ? "tel:" : "geo:0,0?q=");
                        sb.append(text.substring(startIndex3, endIndex3));
                        String url = sb.toString();
                        if (DebugFlags.sensitiveLog)
                            Logger.debug(TAG + " JSInterface", "return_url>" + url);

                        WebViewHandler handler = handlerRef.get();
                        if (handler == null) {
                            if (DebugFlags.debugLog) {
                                Logger.debug(TAG + " JSInterface", "handler is null");
                            }
                            return;
                        }
                        // Goes through message 7 so the client's URL handling runs on the UI
                        // thread.
                        handler.sendShouldOverrideUrl(url);
                    } else {
                        if (DebugFlags.debugLog) {
                            Logger.debug(TAG + " JSInterface", "not found match url>");
                        }
                    }
                }
            } else {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG + " JSInterface", "parseText is null");
                }
            }
        }

        /**
         * Returns BodyLinkParser's link ranges as start,end pairs joined by commas, with the
         * inclusive end made exclusive for JavaScript substring; a link at 4..18 gives "4,19".
         * Ranges at 0,0 are skipped, and any parser exception yields the empty string, which means
         * no links.
         */
        @JavascriptInterface
        public String parseUrl(String str)
        {
            ArrayList<BodyLinkParser.LinkRange> links;
            try
            {
                BodyLinkParser parser = BodyLinkParser.getInstance();

                BodyLinkParser.ParseOptions options = new BodyLinkParser.ParseOptions();
                options.setUrlLengthAndType(Integer.MAX_VALUE, 2);
                links = parser.findLinks(str, options).getLinks();
            }
            catch (Exception e)
            {
                Logger.warn(TAG + " JSInterface", "parseUrl: ParsingDroid crashed");
                e.printStackTrace();
                return "";
            }
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            for (BodyLinkParser.LinkRange range : links)
            {
                int start,end;
                start=range.getStart();
                end=range.getEnd();
                if (start==0 && end==0) continue;
                if (!isFirst)
                {
                    sb.append(SPLITSTR);
                }
                else
                {
                    isFirst = false;
                }
                sb.append(Integer.toString(start));
                sb.append(SPLITSTR);
                sb.append(Integer.toString(end+1));// end index is inclusive
            }

            return sb.toString();
        }

        @JavascriptInterface
        public String parsePhoneNumber(String str)
        {
            if (DebugFlags.verboseCharsetLog)
                Logger.debug(TAG + " JSInterface", "parsePhoneNumber from JS");
            StringBuilder sb = new StringBuilder();
            StringBuilder sb_phone = new StringBuilder();
            // Empty input returns the empty string before the native call.
            if (str.length()==0) return sb_phone.toString();

            String phonenumberResultFromNDK=PhoneAddressDetectUtil.nativeFindPhone(str);
            if (phonenumberResultFromNDK==null) sb_phone.append("");
            else sb_phone.append(phonenumberResultFromNDK);

            // Joins the native result with findSpecialNumbers ranges, adding a comma only when
            // both are non-empty; "3,11" and "20,25" give "3,11,20,25". A null native result
            // counts as empty.
            sb.append(findSpecialNumbers(str));

            // when special numbers are found, join both results with ","
            if (!TextUtils.isEmpty(sb.toString())){
                if (!TextUtils.isEmpty(sb_phone.toString())){
                    sb_phone.append(SPLITSTR);
                }
                sb_phone.append(sb.toString());
            }

            if(DebugFlags.verboseCharsetLog)
                Logger.debug(TAG + " JSInterface", "result: " + sb_phone.toString());
            return sb_phone.toString();
        }

        /**
         * Reports only the first occurrence of each entry, as its start and exclusive end; an
         * entry found at index 10 with length 5 gives "10,15".
         */
        public String findSpecialNumbers(String str)
        {
            int pos;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i<SPECIAL_NUMBERS.length; i++)
            {
                pos = str.indexOf(SPECIAL_NUMBERS[i]);
                if (pos!=-1)
                {
                    if (sb.length()>0)
                    {
                        sb.append(SPLITSTR);
                    }
                    sb.append(Integer.toString(pos)).append(SPLITSTR).append(Integer.toString(pos+SPECIAL_NUMBERS[i].length()));
                }
            }
            return sb.toString();
        }
    }

    /**
     * Carries the raw strings from the bridge thread to the UI thread inside message 3.
     */
    private static class OverlayPositions {
        public String[] ids;
        public String[] tops;
        public String[] bottoms;
        public String updateOverlayPosOnly;
        public String scrollTop;

        public OverlayPositions(String[] ids, String[] tops, String[] bottoms, String updateOverlayPosOnly, String scrollTop) {
            this.ids = ids;
            this.tops = tops;
            this.bottoms = bottoms;
            this.updateOverlayPosOnly = updateOverlayPosOnly;
            this.scrollTop = scrollTop;
        }
    }

    /**
     * Runs bridge requests on the thread that created the view. Each send method posts one message
     * code, and handleMessage drops every message once the activity is finishing or destroyed, or
     * the view has been collected.
     */
    private static class WebViewHandler extends Handler {

        private Context context;
        private WeakReference<MailThreadWebView> webViewRef;
        private WeakReference<Activity> activityRef;

        public WebViewHandler(Context context, MailThreadWebView webView, WeakReference<Activity> activityRef) {
            // Keeps the application context, so toasts do not hold the activity.
            this.context = context.getApplicationContext();
            webViewRef = new WeakReference<>(webView);
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "handleMessage>" + msg.what);
            }

            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG, "target is null");
                }
                return;
            }

            MailThreadWebView webview = webViewRef.get();
            if (webview == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG, "webview is null");
                }
                return;
            }

            // Codes: 1 copy toast, 2 launch ready, 3 overlay positions, 4 full linkify, 5 onload,
            // 6 measure, 7 URL, 8 double-tap zoom, 9 content changed, 10 onload operations.
            switch (msg.what) {
            case 1:
                Toast.makeText(context, R.string.copy2clipboard, Toast.LENGTH_SHORT).show();
                break;

            case 2:
                webview.threadActivity.onLaunchWebViewReady();
                break;

            case 3:
                OverlayPositions info = (OverlayPositions) msg.obj;
                // With no top positions there is nothing to place.
                if(info.tops == null || info.tops.length == 0){
                    if(DebugFlags.debugLog){
                        Logger.debug(TAG, "onMeasurePositionComplete, overlayTopPos is null");
                    }
                    break;
                }

                final ArrayList<Integer> pairIndices = new ArrayList<>();
                final ArrayList<Long> msgList = new ArrayList<>();
                try{

                    // Ids are expected as messageId followed by a number, so messageId42 gives 42.
                    // Empty or prefix-only ids are skipped, and a non-numeric suffix throws into
                    // the catch below.
                    for(String id : info.ids){
                        if(!TextUtils.isEmpty(id) && id.length() > "messageId".length()){
                            msgList.add(Long.valueOf(id.substring("messageId".length())));
                        }
                    }

                    MailThreadAdapter mailThreadAdapter = webview.listView.getMailThreadAdapter();
                    // Positions are applied only when the ids match the adapter's expanded items,
                    // so a measurement of older content is dropped.
                    if(!mailThreadAdapter.isExpandItemList(msgList)){
                        if (DebugFlags.debugLog) {
                            Logger.debug(TAG, "checkIsValidExpandItemList fail");
                        }
                        break;
                    } else {
                        if (DebugFlags.debugLog) {
                            Logger.debug(TAG, "checkIsValidExpandItemList pass");
                        }
                    }

                    int overlayTopPosLen = info.tops.length;

                    // Positions are flattened as top0, bottom0, top1, bottom1 and so on. bottoms
                    // needs at least as many entries as tops, or the loop throws and the update is
                    // dropped.
                    for (int i = 0; i < overlayTopPosLen; i++) {
                        pairIndices.add(Integer.parseInt(info.tops[i]));
                        pairIndices.add(Integer.parseInt(info.bottoms[i]));
                    }

                    boolean updateOverlayPosOnly = Boolean.parseBoolean(info.updateOverlayPosOnly);
                    int offsetYfromJS = Integer.parseInt(info.scrollTop);
                    // content fits in the view, so there is no scroll offset
                    if (updateOverlayPosOnly && webview.computeVerticalScrollRange() <= webview.computeVerticalScrollExtent()) {
                        offsetYfromJS = 0;
                    }

                    // The script's offset is in page units, and multiplying by the scale gives
                    // pixels; 150 at scale 2.0 gives 300.
                    webview.listView.onMeasureWebViewHeightComplete(pairIndices, updateOverlayPosOnly, (int) (webview.getScale() * offsetYfromJS));

                } catch (Exception e){
                    // Any parse or lookup failure drops this update, and nothing is passed to the
                    // list.
                    if (DebugFlags.debugLog) {
                        Logger.warn(TAG, "onMeasurePositionComplete exception: ", e);
                    }
                }
                break;
            case 4: {
                // Full linkify runs only for the list currently shown.
                if (webview.threadActivity.isCurrentView(webview.listView)) {
                    webview.linkfy(true);
                }
                break;
            }
            case 5: {
                String baseUrl = (String) msg.obj;
                webview.jsExecuteHelper.onWindowOnLoad(baseUrl);
                break;
            }
            case 6:{
                // measurePositions is a function that the loaded page defines.
                webview.loadUrl("javascript:measurePositions();");
                break;
            }
            case 7:{
                String url = (String) msg.obj;
                // Skipped after releaseListeners has cleared the client.
                if(webview.webViewClient != null)
                    webview.webViewClient.shouldOverrideUrlLoading(webview, url);
                break;
            }
            case 8:{
                webview.updateDoubleTapZoom(msg.arg1, msg.arg2);
                break;
            }
            case 9:{
                webview.notifyContentChanged();
                break;
            }
            case 10:{
                webview.loadUrl("javascript:windowOnLoadOperations();");
                break;
            }
            }
        }

        /**
         * Each send method takes a pooled message for its code and queues it on this handler's
         * looper.
         */
        public void sendCopySuccess(){
            Message msg = obtainMessage(1);
            msg.sendToTarget();
        }

        public void sendRotateComplete(){
            Message msg = obtainMessage(2);
            msg.sendToTarget();
        }

        public void sendMeasurePositionComplete(OverlayPositions overlayPosInfo){
            Message msg = obtainMessage(3);
            msg.obj = overlayPosInfo;
            msg.sendToTarget();
        }

        public void sendCheckNeedLinkfy(){
            Message msg = obtainMessage(4);
            msg.sendToTarget();
        }

        public void sendWindowOnLoad(String baseUrl){
            Message msg = obtainMessage(5);
            msg.obj = baseUrl;
            msg.sendToTarget();
        }

        public void sendMeasurePositions(){
            Message msg = obtainMessage(6);
            msg.sendToTarget();
        }

        public void sendShouldOverrideUrl(String url){
            Message msg = obtainMessage(7);
            msg.obj = url;
            msg.sendToTarget();
        }

        public void sendCheckDoubleTapZoom(int scrollX, int contentWidth){
            Message msg = obtainMessage(8);
            msg.arg1 = scrollX;
            msg.arg2 = contentWidth;
            msg.sendToTarget();
        }

        public void sendRefreshAdapter(){
            Message msg = obtainMessage(9);
            msg.sendToTarget();
        }

        public void sendWindowOnLoadOperations(){
            Message msg = obtainMessage(10);
            msg.sendToTarget();
        }
    }

    /**
     * Handles image context-menu items 18, 19 and 20. Each needs WRITE_EXTERNAL_STORAGE, and
     * otherwise starts a SaveImageTask with code 100, 101 or 102.
     */
    static class ContextMenuClickListener implements MenuItem.OnMenuItemClickListener {

        private Context context;
        private String url;
        private WeakReference<Activity> activityRef;
        private long primaryId;
        private long secondaryId;

        public ContextMenuClickListener (Context context, String url, WeakReference<Activity> relatedActivity, long primaryId, long secondaryId) {
            this.context = context;
            this.url = url;
            this.activityRef = relatedActivity;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "webviewContextMenu onMenuItemClick " + item.getItemId());
            }

            Activity target = activityRef.get();
            // Returns false, so the click is not consumed, when the activity is gone or closing.
            if(target == null || target.isFinishing() || target.isDestroyed()){
                if (DebugFlags.debugLog) {
                    Logger.debug(TAG, "target is null");
                }
                return false;
            }
            switch (item.getItemId()) {
                case 18:
                    // When requestPermission returns false, the click is consumed without saving.
                    // The pending runnable carries action 11, 12 or 13, which
                    // PendingPermissionRunnable maps to the same task codes as the direct path.
                    if (!((ReadThreadActivity)target).requestPermission(activityRef,
                            "android.permission.WRITE_EXTERNAL_STORAGE", 4, new PendingPermissionRunnable(activityRef,
                                    11, context, url, primaryId, secondaryId))) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(TAG, "Return, doesn't have permision:"+"android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                        return true;
                    }
                    new ReadScreenUtil.SaveImageTask(context, 100, url, activityRef, primaryId, secondaryId)
                    .execute();
                    break;
                case 19:
                    if (!((ReadThreadActivity)target).requestPermission(activityRef,
                            "android.permission.WRITE_EXTERNAL_STORAGE", 4, new PendingPermissionRunnable(activityRef,
                                    12, context, url, primaryId, secondaryId))) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(TAG, "Return, doesn't have permision:"+"android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                        return true;
                    }
                    new ReadScreenUtil.SaveImageTask(context, 101, url, activityRef, primaryId, secondaryId)
                    .execute();
                    break;
                case 20:
                    if (!((ReadThreadActivity)target).requestPermission(activityRef,
                            "android.permission.WRITE_EXTERNAL_STORAGE", 4, new PendingPermissionRunnable(activityRef,
                                    13, context, url, primaryId, secondaryId))) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(TAG, "Return, doesn't have permision:"+"android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                        return true;
                    }
                    new ReadScreenUtil.SaveImageTask(context, 102, url, activityRef, primaryId, secondaryId)
                    .execute();
                    break;
                default:
                    break;
            }
            // Unknown ids are also reported as handled.
            return true;
        }
    }

    /**
     * Holds scripts until the page for the current base URL has loaded. setBaseUrl resets the
     * state; onWindowOnLoad with an equal URL runs the pending callback and then each queued
     * script in order; executeJs runs at once only when ready. baseUrl must be set before
     * onWindowOnLoad, which dereferences it.
     */
    public static class JsExecuteHelper {
        public ArrayList<String> pendingScripts = new ArrayList<>();
        private final String tag = "JSExecuteHelper";
        private WebView webView;
        private String baseUrl;
        private boolean ready = false;
        private Runnable pendingCallback;

        public JsExecuteHelper(WebView webView) {
            this.webView = webView;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            ready = false;
            pendingScripts.clear();
            pendingCallback = null;
        }

        /**
         * A URL that does not match, such as an onload from an earlier load, leaves the callback
         * and the scripts queued.
         */
        public void onWindowOnLoad(String loadedUrl) {
            if (DebugFlags.debugLog)
                Logger.debug(tag, "onJSWindowOnLoadCallback, baseUrl: " + loadedUrl + ", mBaseUrl: " + baseUrl);

            if (baseUrl.equals(loadedUrl)) {
                ready = true;
                if (pendingCallback != null) {
                    // The callback runs once and is then dropped.
                    pendingCallback.run();
                    pendingCallback = null;
                }

                int size = pendingScripts.size();
                if (DebugFlags.debugLog)
                    Logger.debug(tag, "execute pending JS size: " + size);

                for (int i = 0; i < size; i++) {
                    String url = pendingScripts.get(i);
                    if (DebugFlags.debugLog)
                        Logger.debug(tag, "    => " + i + ": " + url);
                    webView.loadUrl(url);
                }
                pendingScripts.clear();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug(tag, "WAIT WEBVIEW READY");
            }
        }

        public void executeJs(String url) {
            if (ready) {
                webView.loadUrl(url);
                if (DebugFlags.debugLog) {
                    Logger.debug(tag, "execute JS: " + url);
                }
            } else {
                // Duplicates are kept and run in queue order.
                pendingScripts.add(url);
                if (DebugFlags.debugLog) {
                    Logger.debug(tag, "now size: " + pendingScripts.size() + ", webview not ready run JS, script: " + url);
                }
            }
        }

        public boolean isReady() {
            return ready;
        }

        public void setPageFinishedCallback(Runnable callback) {
            pendingCallback = callback;
        }
    }

    /**
     * While the fling handler reports scrolling or a lock, the incremental pass is skipped rather
     * than retried; computeScroll schedules a new check when a fling ends. Clearing the field lets
     * the next scheduleLinkfyCheck post again.
     */
    private class CheckNeedLinkfyRunnable implements Runnable {
        @Override
        public void run() {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "CheckNeedLinkfyRunnable " + (flingHandler.isScrolling() || flingHandler.isLocked()));
            }
            if (flingHandler.isScrolling() || flingHandler.isLocked()) {
            } else {
                linkfy(false);
            }
            checkLinkfyRunnable = null;
        }
    }

	/**
	 * Keeps a save request so it can run later. Actions 11, 12 and 13 start SaveImageTask with
	 * codes 100, 101 and 102, while -1 or any other value does nothing. Nothing runs when the
	 * reference is null or the activity is gone, finishing or destroyed.
	 */
	private static class PendingPermissionRunnable extends PermissionUtils.ActionRunnable
	{
        private int action = -1;
        private WeakReference<Activity> activityRef;
        private Context context;
        private String url;
        private long primaryId;
        private long secondaryId;

		public PendingPermissionRunnable(WeakReference<Activity> activityRef,
				int action, Context context, String url, long primaryId, long secondaryId)
		{
			super();
	        this.activityRef = activityRef;
			this.action=action;
	        this.context = context;
	        this.url = url;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
		}

		@Override
		public void run()
		{
	        if (DebugFlags.debugLog) {
	            Logger.debug(TAG, "ActionPendingPermissionRunnable starts");
	        }

			if (activityRef == null) {
		        if (DebugFlags.debugLog) {
		            Logger.debug(TAG, "mWeakActivity is null");
		        }
		        return;
		    }

			Activity activity = activityRef.get();

			if(activity == null || activity.isFinishing() || activity.isDestroyed()){
				if (DebugFlags.debugLog) {
					Logger.debug(TAG, "target is null");
				}
				return;
			}

			switch (action)
			{
			case -1:
		        if (DebugFlags.debugLog)
		        {
		            Logger.debug(TAG, "ActionPendingPermissionRunnable> action default");
		        }
				break;
			case 11:
	            new ReadScreenUtil.SaveImageTask(context, 100, url, activityRef, primaryId, secondaryId).execute();
				break;
			case 12:
	            new ReadScreenUtil.SaveImageTask(context, 101, url, activityRef, primaryId, secondaryId).execute();
				break;
			case 13:
	            new ReadScreenUtil.SaveImageTask(context, 102, url, activityRef, primaryId, secondaryId).execute();
				break;
			default:
				break;
			}
		}
	}
}
