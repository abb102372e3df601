/*
 * Hosts a web view that renders a mail thread as HTML and layers native item views over it, moving
 * them with the page's scroll. Item heights from a ThreadItemAdapter are summed into content
 * coordinates, and each item overlapping the visible window gets an attached view laid out at its
 * top minus offsetY. The adapter observer only flags a change; the next positionOverlays2 call
 * rebuilds overlays and pushes HTML or div heights to the page, while later scroll callbacks take
 * the cheaper trackMotionScroll2 path. Views circulate through three pools: attached by position,
 * unlinked this pass, and a per-type scrap heap.
 */
package com.htc.android.mail.read;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Trace;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.ThreadItemAdapter.ListItem;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.MultiValueMap;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ReadScreenCollapseItem;
import com.htc.android.mail.widget.ReadScreenExpandItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the page's scroll position through onPositionChanged once initViews registers it with
 * the web view; before that, overlays move only when layout, setAutoPosition or a height report
 * starts a positioning pass.
 */
public class MailThreadListView extends ViewGroup implements ScrollCallbacks.OnPageScrollListener {
    private ReadThreadActivity.ReadScreenCallback threadCallback;
    private MailThreadWebView webView;
    private MailThreadAdapter adapter;
    private ThreadItemAdapter viewAdapter;

    private Context appContext;
    private Context context;
    private WeakReference<Activity> activityRef;

    /**
     * Attached overlays keyed by adapter position; an entry means the view is a child of this
     * group and is laid out for that position.
     */
    private SparseArray<OverlayHolder> overlayViews;
    /**
     * Holders unlinked from their position during the current pass but still children of this
     * group, keyed by view type; reusing one skips addViewInLayout. The two passes that fill it
     * clear it before returning.
     */
    private MultiValueMap<Integer, OverlayHolder> tempScrapViews;
    /**
     * Views already removed from the layout, pooled per view type; a view taken from here must go
     * through addOverlayView again before it is visible.
     */
    private MultiValueMap<Integer, View> scrapViews = new MultiValueMap<Integer, View>();

    /**
     * Vertical positions reported by the page or built by prepareContent; positionOverlaysNormal2
     * and trackMotionScroll2 do nothing while it is null, and entries 1 and 2 bound the expanded
     * message's content in web pixels.
     */
    private ArrayList<Integer> overlayPositions;

    /**
     * Last width spec from the parent, reused to measure overlays; until the first onMeasure it is
     * 0, which MeasureSpec reads as UNSPECIFIED with size 0.
     */
    private int widthMeasureSpec;
    /**
     * Page scroll in screen pixels; an item's content coordinate minus this value is its on-screen
     * position.
     */
    private int offsetY;
    private int overlayCount = 0;
    /**
     * Full-size panel in the list background color, hidden by default; it is measured and laid out
     * only while VISIBLE.
     */
    private View coverView;
    /**
     * Fills the gap between the last overlay and the bottom edge; it is never measured, only
     * positioned by updateSpacerView.
     */
    private View spacerView;

    /**
     * Scaled distance a finger must travel vertically before onInterceptTouchEvent takes the
     * gesture.
     */
    private final int touchSlop;
    /**
     * Display density, used by webviewPxToScreenPx when no web view is available.
     */
    private final float defaultDensity;

    /**
     * Vertical point that each move is compared with; set on ACTION_DOWN and moved forward every
     * time the slop is exceeded.
     */
    private float lastTouchY;
    /**
     * Down point kept so the synthetic ACTION_DOWN sent to the web view starts where the finger
     * actually landed.
     */
    private float touchDownX;
    private float touchDownY;

    private final DataSetObserver dataObserver = new AdapterDataObserver();
    /**
     * When true, a data-set pass adopts the adapter's or rotation's scroll offset and pushes new
     * content to the page; when false it keeps offsetY and leaves the page alone.
     */
    public boolean autoPosition = true;
    /**
     * Set by callers so the next data-set pass with autoPosition sends only div heights to the
     * page instead of rebuilding its HTML; that pass clears it.
     */
    public boolean divHeightPending = false;

    /**
     * Measured height of the collapsed item view, captured in prepareContent; getFlingBoundary
     * widens the window by this amount during a fling, and 0 turns that off.
     */
    private int collapseItemHeight = 0;
    /**
     * True once a synthetic ACTION_DOWN has been forwarded for the current gesture; UP or CANCEL
     * resets it.
     */
    private boolean fakeTouchSent = false;
    /**
     * While false, scroll callbacks are ignored entirely.
     */
    private boolean pageFinished = true;
    /**
     * Set by the adapter observer; the next positionOverlays2 call takes the full rebuild path and
     * clears it at the end.
     */
    private boolean dataSetChanged = false;
    /**
     * When true, normal positioning is deferred until the next scroll callback delivers a fresh
     * offset.
     */
    private boolean waitNextScrollChange = false;

    public MailThreadListView(Context context) {
        this(context, null);
    }

    /**
     * Only caches contexts and touch constants; no child exists yet, and onMeasure and onLayout
     * dereference coverView, so initViews (directly or via bindWebView) must run before the first
     * layout pass.
     */
    public MailThreadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "constructor()");
        }

        this.appContext = context.getApplicationContext();
        this.context = context;

        ViewConfiguration conf = ViewConfiguration.get(this.context);
        touchSlop = conf.getScaledTouchSlop();

        defaultDensity = this.context.getResources().getDisplayMetrics().density;
    }

    /**
     * Supplies an existing web view so initViews adds that one instead of creating its own.
     */
    public void bindWebView(MailThreadWebView webView, WeakReference<Activity> activityRef, ReadThreadActivity.ReadScreenCallback threadCallback) {
        this.webView = webView;
        initViews(activityRef, threadCallback);
    }

    /**
     * Adds children in z-order: web view, then cover, then spacer, so the cover hides the page and
     * overlays added later draw above all three. Children get plain LayoutParams;
     * ViewGroup.addView runs checkLayoutParams, finds they are not MarginLayoutParams and rebuilds
     * them through generateLayoutParams, which is why onMeasure and onLayout may cast to
     * MarginLayoutParams.
     */
    public void initViews(WeakReference<Activity> activityRef, ReadThreadActivity.ReadScreenCallback threadCallback) {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "init()");
        }

        this.activityRef = activityRef;
        this.threadCallback = threadCallback;

        if (webView == null) {
            webView = new MailThreadWebView(this.context, this.activityRef, this.threadCallback);
        }

        addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // From here the web view's scroll changes reach onPositionChanged, and the web view can
        // call back into this list.
        webView.addScrollListener(this);
        webView.setListView(this);

        coverView = new View(this.context);
        coverView.setBackgroundColor(ListItemUtil.getBackgroundColor(this.context));
        coverView.setVisibility(View.GONE);
        addView(coverView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        spacerView = new View(this.context);
        spacerView.setBackgroundColor(ListItemUtil.getBackgroundColor(this.context));
        // Starts at zero height; updateSpacerView later lays it out directly without a measure
        // pass.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        addView(spacerView, lp);

        // Calling initViews again replaces these two maps but keeps the existing scrapViews pool.
        overlayViews = new SparseArray<OverlayHolder>();
        tempScrapViews = new MultiValueMap<Integer, OverlayHolder>();
    }

    /**
     * Skips setVisibility when nothing changes; onMeasure and onLayout only handle the cover while
     * it is VISIBLE.
     */
    public void setCoverViewVisibility(int visibility) {
        if (coverView.getVisibility() != visibility) {
            coverView.setVisibility(visibility);
        }
    }

    public void setAdapter(MailThreadAdapter adapter) {
        this.adapter = adapter;
    }

    public MailThreadAdapter getMailThreadAdapter() {
        return adapter;
    }

    /**
     * Swapping adapters first stops observing the old one and recycles every attached overlay into
     * scrapViews under its old type; passing null leaves no observer registered.
     */
    public void setOverlayAdapter(ThreadItemAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
            clearOverlays();
        }

        viewAdapter = adapter;

        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
    }

    public MailThreadWebView getWebView() {
        return webView;
    }

    /**
     * Only the web view and a visible cover are measured here; overlays are measured on demand
     * against the saved width spec, and the spacer is never measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MailSettings.verboseCharsetLog) {
            Trace.beginSection("MailThreadListView:onMeasure");
        }

        // Sets this group's own size from the specs with the default View sizing rules.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (webView != null) {
            measureChildWithMargins(webView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }

        // Saved so overlays measured later, outside this pass, use the same width constraint.
        this.widthMeasureSpec = widthMeasureSpec;

        if (coverView.getVisibility() == View.VISIBLE) {
            coverView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (MailSettings.verboseCharsetLog) {
            Trace.endSection();
        }
    }

    /**
     * Lays out the web view at its margins and a visible cover at the origin, then runs a full
     * positioning pass at the current scroll.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (MailSettings.verboseCharsetLog) {
            Trace.beginSection("MailThreadListView:onLayout");
        }

        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "onLayout() " + changed + " (" + l + ", " + t +
                    ", " + r + ", " + b + ")");
        }

        if (webView != null) {
            int width = webView.getMeasuredWidth();
            int height = webView.getMeasuredHeight();

            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams)webView.getLayoutParams();

            int childLeft = lp.leftMargin;
            int childTop = lp.topMargin;

            webView.layout(childLeft, childTop, childLeft + width, childTop + height);
        }

        if (coverView.getVisibility() == View.VISIBLE) {
            coverView.layout(0, 0, coverView.getMeasuredWidth(), coverView.getMeasuredHeight());
        }

        // Mark all items dirty so their overlay views get re-measured.
        if (viewAdapter != null) {
            final int count = viewAdapter.getCount();
            for (int i = 0; i < count; i++) {
                ThreadItemAdapter.ListItem item = viewAdapter.getItemAt(i);
                item.markDirty();
            }
        }

        // Because every item was just marked dirty, the normal path fetches and re-measures each
        // on-screen overlay; a pending data-set change takes the rebuild path instead.
        positionOverlays2(0, offsetY);

        if (MailSettings.verboseCharsetLog) {
            Trace.endSection();
        }
    }

    /**
     * Children added without params get full width, wrapped height and margin support;
     * measureOverlayView falls back to these for views whose params are null.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "generateDefaultLayoutParams()");
        }
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "generateLayoutParams(attrs)");
        }
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "generateLayoutParams(layoutParams), " +
                    (p == null ? "params is null" : ""));
        }
        return new ViewGroup.MarginLayoutParams(p);
    }

    /**
     * Together with the generators above, this makes every child carry MarginLayoutParams: any
     * other kind passed to addView is rebuilt by generateLayoutParams(p).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "checkLayoutParams()");
        }
        return p instanceof ViewGroup.MarginLayoutParams;
    }

    /**
     * Measures against the current width and returns the height; callers store it in the item's
     * state as the item's slot height.
     */
    public int measureOverlayHeight(View view) {
        measureOverlayView(view);
        return view.getMeasuredHeight();
    }

    /**
     * Applies the same width constraint the parent gave this group, so overlays match the page
     * width regardless of when they are measured.
     */
    private void measureOverlayView(View v) {
        final int windowWidthMeasureSpec = widthMeasureSpec;

        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams)v.getLayoutParams();

        if (lp == null) {
            lp = (ViewGroup.MarginLayoutParams)generateDefaultLayoutParams();
        }

        // Subtracts padding and margins from the parent width; for example an exact 1080 width
        // with 24 px left and right margins and MATCH_PARENT gives an exact 1032.
        int childWidthSpec = getChildMeasureSpec(windowWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);

        int childHeight = lp.height;
        // Only a positive fixed height is forced; MATCH_PARENT and WRAP_CONTENT both become
        // UNSPECIFIED, so the view chooses its own height.
        if (childHeight > 0) {
            childHeight = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        } else {
            childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        v.measure(childWidthSpec, childHeight);

        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "measureOverlayView, width: " + v.getMeasuredWidth() +
                    ", height: " + v.getMeasuredHeight() + ", " + v);
        }
    }

    public void setOverlayPositions(ArrayList<Integer> positions) {
        overlayPositions = positions;
    }

    private void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Takes effect at once by running a positioning pass at the current offset.
     */
    public void setAutoPosition(boolean isAutoPosition) {
        autoPosition = isAutoPosition;

        positionOverlays2(0, offsetY);
    }

    /**
     * Walks every item to refresh stored heights and builds one JSON array of div heights, then
     * hands it to the page by JavaScript without reloading or touching attached overlays.
     * typeOverlays holds one measured view per type: the first item of a type missing from it gets
     * a pooled view built and measured, and later items of that type reuse that view's height.
     */
    private void updateDivHeights(ArrayList<View> typeOverlays) {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "getDivHeightOfOverlayView()");
        }

        JSONArray divHeight = new JSONArray();
        final float scale = webView.getLoadDataScale();
        final int itemCount = viewAdapter.getCount();

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "    => itemCount: " + itemCount);
        }

        for (int i = 0; i < itemCount; i++) {
            ListItem item = viewAdapter.getItemAt(i);

            int type = item.getViewType();
            // typeOverlays is sized to the adapter's type count, so item view types must lie in
            // 0..count-1.
            View overlay = typeOverlays.get(type) == null ? null : typeOverlays.get(type);
            boolean isTempCache = false;

            if (overlay == null) {
                // Prefers a holder unlinked this pass, whose view is still a child, over a
                // detached scrap view.
                OverlayHolder tmpOverlay = tempScrapViews.poll(type);
                View convertView;
                if (tmpOverlay != null && tmpOverlay.view != null) {
                    convertView = tmpOverlay.view;
                    isTempCache = true;

                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => getDivHeight, use tempScrapView, convertView: " +
                                convertView);
                    }
                } else {
                    convertView = scrapViews.poll(type);
                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => getDivHeight, use scrapview, convertView: " +
                                convertView);
                    }
                }
                overlay = viewAdapter.createItemView(i, convertView, this, true);

                final int height = measureOverlayHeight(overlay);

                item.updateState(height);
                item.markClean();

                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item: " + i +
                            ", " + item.getTitle() + ", height: " + height);
                }

                // The measured view stays in typeOverlays for the rest of this walk but goes
                // straight back to its pool, so it is not attached to any position.
                typeOverlays.set(type, overlay);

                if (isTempCache) {
                    tempScrapViews.put(tmpOverlay.viewType, tmpOverlay);
                } else {
                    putScrapView(type, overlay);
                }
            } else {
                // Later items of an already measured type take that view's height without being
                // bound or measured.
                item.updateState(overlay.getMeasuredHeight());
                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item: " + i +
                            ", " + item.getTitle() + ", height: " + overlay.getMeasuredHeight());
                }
            }

            // Type 0 is the expanded mail item, type 1 the collapsed one.
            if (type == 0) {
                ((DivHeightWriter)overlay).writeDivHeight(divHeight, scale, adapter.isFullExpandEnabled());
            } else if (type == 1 && i == 0) {
                // Handle only first view is collapse view.
                ((DivHeightWriter)overlay).writeDivHeight(divHeight, scale, adapter.isFullExpandEnabled());
            }
        }

        // Every expanded item and a collapsed item at position 0 contribute through
        // DivHeightWriter, so those overlay views must implement it.
        String divHeightString = divHeight.toString();
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "DivHeight in JSON: " + divHeightString);
        }

        // Kept on the web view as well as sent, so the page side can use the same heights later.
        webView.divHeightJson = divHeightString;

        // The JSON is placed inside a single-quoted JavaScript string argument.
        String script = String.format("javascript:insertOverlayViewDivHeight('%s');", divHeightString);

        webView.runJavascript(script);
    }

    /**
     * Builds the whole thread page: each item's overlay view writes its HTML fragment, and the
     * result either replaces the page or, when the expanded message is unchanged, only flips its
     * expanded state by JavaScript. currentOffsetY is the screen-pixel scroll to restore, and item
     * types 0 and 1 must map to ReadScreenExpandItem and ReadScreenCollapseItem views.
     */
    private void prepareContent(ArrayList<View> typeOverlays, int currentOffsetY) {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "prepareContentLoadWebView");
        }

        ContentBuilder builder = new ContentBuilder();
        final float scale = webView.getLoadDataScale();

        // Converts screen pixels to page pixels; for example an offset of 1800 at scale 3.0
        // becomes a scroll top of 600.
        builder.setScrollTop((int)(currentOffsetY / scale));
        ReadScreenUtil.MessageData expandedLoader = adapter.getExpandedItem();

        // One screen height in page pixels, e.g. 1920 / 3.0 = 640; it sizes the viewport and,
        // unless rotation is being restored, the default spacer.
        float defaultSpacerHeight = context.getResources().getDisplayMetrics().heightPixels
                / scale;
        builder.setViewportHeight((int)defaultSpacerHeight);
        builder.setViewportWidth(webView.getViewportWidth(scale));

        boolean isNeedRestoreRotate = webView.isRotateRestoring();
        // While restoring after rotation, no default spacer is added and the saved scroll top is
        // passed instead.
        if (isNeedRestoreRotate) {
            defaultSpacerHeight = 0;
        }

        int rotateRestoreScrollY = isNeedRestoreRotate ?
                webView.getRestoreRotateScrollTop() : 0;

        builder.build(context, expandedLoader, defaultSpacerHeight, isNeedRestoreRotate,
                (int)(rotateRestoreScrollY / scale));

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "    => isNeedRestoreRotate: " + isNeedRestoreRotate +
                    ", defaultSpacerHeight: " + defaultSpacerHeight + ", restoreRotateScrollTop: " +
                    rotateRestoreScrollY);
        }

        // Stays null when no item is expanded, which forces a full reload below.
        MailThreadAdapter.ExpandItemStatus lastExpandItemStatus = null;
        final MailThreadAdapter.OffsetList offsetList = new MailThreadAdapter.OffsetList();

        final int itemCount = viewAdapter.getCount();

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "    => itemCount: " + itemCount);
        }

        for (int i = 0; i < itemCount; i++) {
            ListItem item = viewAdapter.getItemAt(i);

            int type = item.getViewType();
            View overlay = typeOverlays.get(type) == null ? null : typeOverlays.get(type);
            boolean isTempCache = false;

            StringBuilder html = new StringBuilder();

            if (overlay == null) {
                OverlayHolder tmpOverlay = tempScrapViews.poll(type);
                View convertView;
                if (tmpOverlay != null && tmpOverlay.view != null) {
                    convertView = tmpOverlay.view;
                    isTempCache = true;

                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => prepare content, use tempScrapView, convertView: " +
                                convertView);
                    }
                } else {
                    convertView = scrapViews.poll(type);
                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => prepare content, use scrapview, convertView: " +
                                convertView);
                    }
                }

                overlay = viewAdapter.createItemView(i, convertView, this, true);

                final int height = measureOverlayHeight(overlay);

                item.updateState(height);
                item.markClean();

                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item: " + i +
                            ", " + item.getTitle() + ", height: " + height);
                }

                typeOverlays.set(type, overlay);

                if (isTempCache) {
                    tempScrapViews.put(tmpOverlay.viewType, tmpOverlay);
                } else {
                    putScrapView(type, overlay);
                }
            } else {
                item.updateState(overlay.getMeasuredHeight());
                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item: " + i +
                            ", " + item.getTitle() + ", height: " + overlay.getMeasuredHeight());
                }
            }

            // Type 0 is the expanded mail item, type 1 the collapsed one.
            if (type == 0) {
                ((ReadScreenExpandItem)overlay).getHtmlContent2(builder, html, scale,
                        adapter.isFullExpandEnabled(), offsetList);
                // Rebuilt for each expanded item, so the last one wins; it is compared below with
                // the adapter's collapse status.
                lastExpandItemStatus = new MailThreadAdapter.ExpandItemStatus(itemCount, adapter.getItemIdByPosition(i),
                        expandedLoader, webView);
            } else if (type == 1) {
                ((ReadScreenCollapseItem)overlay).appendToHtml(builder, html, scale,
                        adapter.isFullExpandEnabled(), offsetList);
            }

            // Every item is appended, even one whose type writes no fragment, in which case its
            // HTML is empty.
            builder.appendItem(item.getItemId2(), type == 0, html.toString());
        }

        // Captured here for getFlingBoundary, which widens the fling window by one collapsed item.
        final View collapseView = typeOverlays.get(1);
        if (collapseView != null) {
            collapseItemHeight = collapseView.getMeasuredHeight();
        }

        String newContent = builder.toHtml();

        boolean isNeedReload = false;

        // Reload when either status is missing or the two differ; only a matching status keeps the
        // current page.
        if (adapter.getCollapseStatus() == null || lastExpandItemStatus == null) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    => lastExpandItemStatus or newStatus is null");
            }
            isNeedReload = true;
        } else if (!adapter.getCollapseStatus().isSameStatus(lastExpandItemStatus)){
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    => lastExpandItemStatus not equals");
            }

            isNeedReload = true;
        }

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "    => isNeedReload: " + isNeedReload);
        }

        if (!isNeedReload) {
            // The page, its scroll and overlayPositions stay as they are, and the script only
            // marks this message expanded.
            String js = String.format("javascript:setMailExpandCollapse(%s, %s);",
                    String.valueOf(expandedLoader.messageId), Boolean.valueOf(true));
            webView.loadUrl(js);
        } else {
            // Positions computed while building replace overlayPositions, so normal positioning
            // can run before the page reports its own.
            offsetList.addPosition();
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "overlayPos: " + offsetList.getPositions());
            }

            setOverlayPositions(offsetList.getPositions());

            // Clears the old page first; the time-based base URL differs on every load, and a null
            // history URL keeps no history entry.
            webView.clearView();
            webView.loadDataWithBaseURL(String.valueOf(System.currentTimeMillis()) + "/", newContent,
                    "text/html", "utf-8", null  /*no history*/);
        }
    }

    /**
     * Entry point for a full positioning pass; it always records offsetY first. A pending data-set
     * change wins and cancels any wait; otherwise, while waiting, nothing moves until
     * onPositionChanged delivers the next offset. offsetX is not used.
     */
    public void positionOverlays2(int offsetX, int offsetY) {

        setOffsetY(offsetY);

        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "positionOverlays() mOffsetY: " + offsetY +
                    ", mIsDataSetChanged: " + dataSetChanged +
                    ", mIsWaitNextScrollChange: " + waitNextScrollChange);
        }

        if (viewAdapter == null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "    => mViewAdapter is null");
            }
        } else if (dataSetChanged) {
            waitNextScrollChange = false;
            positionOverlaysDataSetChanged2();
        } else if (waitNextScrollChange) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "    => mIsWaitNextScrollChange is true");
            }
        } else {
            positionOverlaysNormal2();
        }
    }

    /**
     * Rebuilds overlays after the adapter changed: every attached holder is unlinked, items are
     * walked from the top summing heights until past the visible window, on-screen items are
     * re-attached from the pools, the page gets new content, and unused holders are hidden. Items
     * below the window keep their old stored heights.
     */
    private void positionOverlaysDataSetChanged2() {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "positionOverlaysDataSetChanged() itemCount: " +
                    viewAdapter.getCount());
        }

        tempScrapViews.clear();

        final int count = overlayViews.size();
        for (int i = 0; i < count; i++) {
            final OverlayHolder overlayHolder = overlayViews.valueAt(i);
            if (overlayHolder != null) {
                final View view = overlayHolder.view;

                // A collapsed item whose updatePaint reports true is hidden rather than offered
                // for reuse, so it is not rebound to another position in this pass.
                if (view != null && view instanceof ReadScreenCollapseItem &&
                        ((ReadScreenCollapseItem)view).updatePaint()) {
                    ((ReadScreenCollapseItem)view).setPreventRecycleImmediately(false);

                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => prevent recycle collapseItem");
                    }

                    hideOverlay(overlayHolder);
                } else {
                    // Still a child, so reusing it below needs no addViewInLayout.
                    tempScrapViews.put(overlayHolder.viewType, overlayHolder);

                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => [DataSetChanged] add to tempScrapViews: " +
                                "index = " + i + ", type = " + overlayHolder.viewType +
                                ", view = " + overlayHolder.view);
                    }

                    if (overlayHolder.view == null) {
                        if (MailSettings.debugLog) {
                            Logger.debug("MailThreadListView", "    => [DataSetChanged] " +
                                    "!!! overlay view is null");
                        }
                    }
                }
            }
        }

        // From here every item has to earn its attached view again.
        overlayViews.clear();

        // Read before the autoPosition check, and passed to prepareContent even when a rotation
        // offset was applied here.
        int scrollOffsetY = adapter.getScrollOffset();

        if (autoPosition) {
            if (webView != null && webView.isRotateRestoring()) {
                setOffsetY(webView.getRestoreRotateScrollTop());
            } else {
                setOffsetY(scrollOffsetY);
            }
        }

        int top = 0;
        int bottom = 0;

        int typeCount = adapter.getViewTypeCount();

        // This is used to hold instances of OverlayView, each type to a instance.
        // This list will be used to create prepare web content for the updating collapseItem.
        ArrayList<View> typeOverayView = new ArrayList<>(typeCount);
        // Filled with nulls so set(type) works for every type index.
        for (int i = 0; i < typeCount; i++) {
            typeOverayView.add(null);
        }

        final int itemCount = viewAdapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            ListItem item = viewAdapter.getItemAt(i);
            int type = item.getViewType();

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    ***item " + i + ": type: " + item.getTitle() +
                        ", mId: " + item.getItemId2());
            }

            // Measured view for this item's type, if any.
            View old = typeOverayView.get(type);
            boolean isTempCache = false;

            OverlayHolder tmpOverlay = null;
            View convertView = null;

            // Only the first item of each type is built and measured here; the view may come from
            // this pass's unlinked holders or from scrap.
            if (old == null) {
                tmpOverlay = tempScrapViews.poll(type);
                if (tmpOverlay != null && tmpOverlay.view != null) {
                    convertView = tmpOverlay.view;
                    isTempCache = true;

                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => use tempScrapView, convertView: " +
                                convertView);
                    }
                } else {
                    convertView = scrapViews.poll(type);
                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => use scrapview, convertView: " +
                                convertView);
                    }
                }

                convertView = viewAdapter.createItemView(i, convertView, this, true);

                final int height = measureOverlayHeight(convertView);

                item.updateState(height);
                item.markClean();

                typeOverayView.set(type, convertView);
            } else {
                // Later items of this type reuse the measured height; with no convertView, an
                // on-screen one gets its own view from createOverlayView.
                convertView = null;
                item.updateState(old.getMeasuredHeight());
            }

            // Heights accumulate into content coordinates; heights 300, 120, 120 give tops 0, 300
            // and 420.
            final int height = item.getState();
            top = bottom;
            bottom += height;

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    => topY = " + top + ", bottomY = " + bottom +
                        ", mOffsetY: " + this.offsetY + ", listView Height: " + getHeight());
            }

            // Visible when non-empty and overlapping [offsetY, offsetY + height); with offsetY 350
            // and height 800, an item at 300..420 is visible and one at 0..300 is not.
            if (top != bottom && bottom > offsetY && top < offsetY + getHeight()) {
                // Item should be onscreen.
                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item in screen");
                }

                final View view;

                if (convertView == null) {
                    // Attaches and records a fresh view for this position, then measures it again.
                    view = createOverlayView(i, true);

                    final int height2 = measureOverlayHeight(view);

                    item.updateState(height2);
                    item.markClean();
                } else {
                    // A view taken from the unlinked holders is already a child, so only scrap
                    // views are added to the layout.
                    overlayViews.put(i, new OverlayHolder(convertView, type));

                    if (!isTempCache) {
                        addOverlayView(convertView, type);
                    }

                    view = convertView;
                }

                layoutOverlay(view, top, bottom);
            } else {
                // Item is offscreen.
                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item out of screen");
                }

                // A view built for measuring but not shown goes back to the pool it came from.
                if (convertView != null) {
                    if (isTempCache) {
                        tempScrapViews.put(type, tmpOverlay);
                    } else {
                        putScrapView(type, convertView);
                    }
                }

                // Once an item starts below the window, the rest are skipped, so their heights are
                // not refreshed.
                if (top >= offsetY + getHeight()) {
                    // Past the visible area, stop here.
                    break;
                }
            }
        }

        // spacerHeightInPx
        int heightAdapter = (bottom - offsetY);
        // Distance from the top of the screen to the end of the last walked item; with the early
        // break this is the window's bottom edge or later.
        updateSpacerView(heightAdapter);

        if (autoPosition) {
            if (webView == null) {
                if (MailSettings.debugLog) {
                    Logger.debug("MailThreadListView", "webview is null, can't prepareWebViewContent");
                }
            } else {
                // A pending div-height request replaces the HTML rebuild for this pass only.
                if (this.divHeightPending) {
                    this.divHeightPending = false;
                    this.updateDivHeights(typeOverayView);
                } else {
                    prepareContent(typeOverayView, scrollOffsetY);
                }
            }
        }

        // Cleared only after content was pushed, so a later call takes the normal path.
        dataSetChanged = false;
        int index = 0;

        // Holders nobody reused are collapsed to zero height and handed to ListItemSyncRunnable,
        // which runs after this pass.
        for (OverlayHolder holder : tempScrapViews.values()) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "  detach mTempScrapViews[" + index + "]: " + holder.view);
            }

            hideOverlay(holder);
            index++;
        }

        tempScrapViews.clear();

        if (MailSettings.verboseCharsetLog) {
            String overlays = "";
            for (int i = 0; i < overlayViews.size(); i++) {
                overlays += i + " " + overlayViews.valueAt(i).view + "\n";
            }

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "  mOverlayViews: " + overlays + ", length: " +
                        overlayViews.size());
            }
        }

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "positionOverlaysDataSetChanged() complete <<<");
        }
    }

    /**
     * Positions overlays for the current offset while items and page stay the same. The window is
     * widened toward a running fling, and attached views are kept, refreshed when dirty, or
     * unlinked when they leave the window. Nothing happens until page positions are known.
     */
    private void positionOverlaysNormal2() {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "positionOverlaysNormal() " + this);
        }

        if (overlayPositions == null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "    => mOverlayPositions is null");
            }
            return;
        }

        int contentHeightInWebPx;

        // With fewer than three positions the expanded content height is 0; positions [0, 150,
        // 2150] give 2000 web pixels.
        if (overlayPositions.size() <= 2) {
            contentHeightInWebPx = 0;
        } else {
            contentHeightInWebPx = overlayPositions.get(2) - overlayPositions.get(1);
        }

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "    => contentHeightInWebPx: " + contentHeightInWebPx +
                    ", mOverlayPositions: " + overlayPositions + ", scale: " +
                    (webView == null ? 0 : webView.getScale()));
        }

        int topY = 0;
        int bottomY = 0;

        int typeCount = adapter.getViewTypeCount();

        // This is used to hold instances of OverlayView, each type to a instance.
        // This list will be used to create prepare web content for the updating collapseItem.
        ArrayList<View> typeOverayView = new ArrayList<>(typeCount);
        for (int i = 0; i < typeCount; i++) {
            typeOverayView.add(null);
        }

        int flingTop = 0;
        int flingBottom = 0;

        int[] boundary = new int[] {0, 0};
        getFlingBoundary(boundary);
        flingTop = boundary[0];
        flingBottom = boundary[1];

        final int itemCount = viewAdapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            ListItem item = viewAdapter.getItemAt(i);

            int type = item.getViewType();

            // The overlay view currently attached for this position, if any.
            OverlayHolder holder = overlayViews.get(i);
            // The view already attached for this position, if any.
            View view = (holder == null ? null : holder.view);

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    ***item " + i + ": type: " + item.getTitle() +
                        ", mId: " + item.getItemId2() + ", view: " + view);
            }

            // Measured view for this item's type, if any.
            View old = typeOverayView.get(type);
            View convertView = null;

            // First item of its type in this pass: its height becomes the reference for later
            // items of the same type.
            if (old == null) {
                if (view != null) {
                    // Rebind and re-measure when the item is dirty, or when the expanded view
                    // rejects the page's content height converted to screen pixels.
                    boolean needsRemeasure = !item.isClean() ||
                            (type == 0 &&
                            !((ReadScreenExpandItem)view).isMeasurementValid(webviewPxToScreenPx(
                                    contentHeightInWebPx)));

                    if (needsRemeasure) {
                        viewAdapter.getView(i, view, this);
                        measureOverlayView(view);
                    }

                    final int height = view.getMeasuredHeight();
                    item.updateState(height);
                    item.markClean();
                    typeOverayView.set(type, view);

                    // We needn't create a view but update the original one,
                    // so needn't add view in layout.
                } else {
                    // Nothing attached here: a view is built from scrap only to measure it; it is
                    // attached below only if the item is visible.
                    View scrapView = scrapViews.poll(type);

                    if (MailSettings.verboseCharsetLog) {
                        Logger.debug("MailThreadListView", "    => use scrapview, convertView: " +
                                scrapView);
                    }

                    convertView = viewAdapter.getView(i, scrapView, this);

                    final int height = measureOverlayHeight(convertView);

                    item.updateState(height);
                    item.markClean();
                    typeOverayView.set(type, convertView);
                }
            } else {
                convertView = null;
                item.updateState(old.getMeasuredHeight());
            }

            final int height = item.getState();
            topY = bottomY;
            bottomY += height;

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    => topY = " + topY + ", bottomY = " + bottomY +
                        ", mOffsetY: " + this.offsetY + ", listView Height: " + getHeight());
            }

            // Uses the fling-widened window, so views are ready before a fling reaches them.
            if (topY != bottomY && bottomY > flingTop && topY < flingBottom) {
                // Item should be onscreen.
                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item in screen");
                }

                // Unattached and visible: either attach the view just built, or create and record
                // one when this item reused another view's height.
                if (view == null) {
                    if (convertView == null) {
                        view = createOverlayView(i, true);

                        final int height2 = measureOverlayHeight(view);

                        item.updateState(height2);
                        item.markClean();
                    } else {
                        overlayViews.put(i, new OverlayHolder(convertView, type));
                        addOverlayView(convertView, type);
                        view = convertView;
                    }
                } else if (!item.isClean()) {
                    viewAdapter.getView(i, view, this);

                    final int height2 = measureOverlayHeight(view);

                    item.updateState(height2);
                    item.markClean();
                }

                // The slot still spans topY..bottomY, computed from the stored height before any
                // re-measure above.
                layoutOverlay(view, topY, bottomY);
            } else {
                // Item is offscreen.
                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => item out of screen");
                }

                // Left the window: unlink it but keep it at its content position so it moves with
                // the page until the posted runnable handles it.
                if (holder != null) {
                    // This view was for this position last time, remove it now.
                    removeOverlay(i, holder, topY, bottomY);
                } else {
                    if (view != null) {
                        removeOverlay(i, new OverlayHolder(view, type), topY, bottomY);
                    }

                    // A view built only for measuring goes back to scrap without ever being
                    // attached.
                    if (convertView != null) {
                        putScrapView(type, convertView);
                    }
                }
            }
        }

        // spacerHeightInPx
        int heightAdapter = (bottomY - this.offsetY);
        // With the spacer laid out from the end of the last item, any gap below the content shows
        // the list background.
        updateSpacerView(heightAdapter);
    }

    /**
     * Converts page pixels to screen pixels using the web view's scale, or the display density
     * without a web view; 500 web pixels at scale 2.75 become 1375.
     */
    private int webviewPxToScreenPx(int webPx) {
        int screenPx;

        if (webView == null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "webviewPxToScreenPx, webview is null, " +
                        "use default density: " + defaultDensity);
            }
            screenPx = (int)(webPx * defaultDensity);
        } else {
            screenPx = (int)(webPx * webView.getScale());
        }

        return screenPx;
    }

    /**
     * The page is about to zoom: the overlays' heights follow the new scale, so every item is
     * measured again at the next positioning.
     */
    public void onWebViewScaleChanged() {
        if (viewAdapter != null) {
            for (int i = 0; i < viewAdapter.getCount(); i++) {
                viewAdapter.getItemAt(i).markDirty();
            }
        }
    }

    /**
     * Until new positions arrive, normal passes and scroll tracking leave overlays untouched.
     */
    public void clearOverlayPositions() {
        overlayPositions = null;
    }

    public ArrayList<Integer> getOverlayPositions() {
        return overlayPositions;
    }

    /**
     * Element-wise comparison of integer values; a null on either side never counts as the same.
     */
    private boolean isSamePositions(ArrayList<Integer> list) {
        if (overlayPositions == null || list == null) {
            return false;
        }

        int count = overlayPositions.size();
        if (overlayPositions.size() != list.size()) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            if (overlayPositions.get(i).intValue() != list.get(i).intValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called with positions measured by the page; identical positions are ignored.
     * attachToActRegion defers positioning to the next scroll callback unless offset is 0, in
     * which case the scroll resets to the top and positioning runs now.
     */
    public void onMeasureWebViewHeightComplete(ArrayList<Integer> overlayPositions,
            boolean attachToActRegion, int offset) {
        if (isSamePositions(overlayPositions)) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "onMeasureWebViewHeightComplete posList is the same");
            }
            return;
        }

        waitNextScrollChange = attachToActRegion;
        this.overlayPositions = overlayPositions;

        if (overlayPositions == null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "onMeasureWebViewHeightComplete, posList null>");
            }
        } else {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "onMeasureWebViewHeightComplete, posList size: " +
                        this.overlayPositions.size());
            }
        }

        if (waitNextScrollChange && offset == 0) {
            waitNextScrollChange = false;
            setOffsetY(0);
        }

        positionOverlays2(0, offsetY);
    }

    /**
     * Same as createOverlayView, but the adapter is told not to lay the view out.
     */
    public View obtainOverlayView(int position) {
        return createOverlayView(position, false/*layout*/);
    }

    /**
     * Gets a view for a position, preferring a holder unlinked this pass (still a child, so not
     * re-added) over a detached scrap view, records it in overlayViews and attaches it if needed.
     * The caller still measures and lays it out.
     */
    public View createOverlayView(int position, boolean layout) {
        int itemType = viewAdapter.getItemViewType(position);
        View convertView = null;
        boolean isTempCache = false;

        OverlayHolder tmpOverlay = tempScrapViews.poll(itemType);
        if (tmpOverlay != null && tmpOverlay.view != null) {
            convertView = tmpOverlay.view;

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "use tempScrapView: " + itemType +
                        ", convertView: " + convertView);
            }

            isTempCache = true;
        } else {
            convertView = scrapViews.poll(itemType);
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "use scrapview: " + itemType +
                        ", convertView: " + convertView);
            }
        }

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "itemType: " + itemType +
                    ", convertView: " + convertView);
        }

        final View view = viewAdapter.createItemView(position, convertView, this, layout);
        // Recorded before attaching, replacing any earlier holder at this position.
        overlayViews.put(position, new OverlayHolder(view, itemType));

        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "put overlayViews " + position + ", " + view);
        }

        if (convertView == view) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "addOverlayView REUSE scrolled-in view: " +
                        "index=" + position + ", obj=" + view);
            }
        } else {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "addOverlayView CREATE scrolled-in view: " +
                        "index=" + position + ", obj=" + view);
            }
        }

        if (!isTempCache) {
            addOverlayView(view, itemType);
        }

        return view;
    }

    /**
     * Adds without requesting a new layout, since this runs during layout and scroll handling; an
     * expanded item is reported to the adapter first.
     */
    private void addOverlayView(View view, int itemType) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "addViewInLayout, itemType: " + itemType +
                    ", view: " + view);
        }

        // Type 0 is the expanded mail item.
        if (itemType == 0) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "addExpandItemView: " + view);
            }
            adapter.onExpandItemAttached((ReadScreenExpandItem)view);
        }

        // Add the view without requesting a layout pass.
        addViewInLayout(view, getChildCount(), view.getLayoutParams(), true);
    }

    /**
     * Maps content coordinates to the screen by subtracting offsetY; an item at 2400..2600 with
     * offsetY 2000 lands at 400..600.
     */
    private void layoutOverlay(View view, int top, int bottom) {
        int screenTop = top - this.offsetY;
        int screenBottom = bottom - this.offsetY;

        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams)view.getLayoutParams();

        int paddingLeft = getPaddingLeft();
        int childLeft = paddingLeft + lp.leftMargin;

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "layoutOverlay: (" + screenTop +
                    ", " + screenBottom + "), view: " + view);
        }

        view.layout(childLeft, screenTop, childLeft + view.getMeasuredWidth(), screenBottom);
    }

    /**
     * Moves an already laid-out view without re-measuring; with top 500, screenY 2400 and offsetY
     * 2000 it shifts by -100.
     */
    private void offsetOverlayView(View view, int screenY) {
        view.offsetTopAndBottom((screenY - this.offsetY) - view.getTop());
    }

    /**
     * Unlinks the position, lays the view out at its content position so it scrolls off with the
     * page, and queues ListItemUpdateRunnable to run after this pass.
     */
    private void removeOverlay(int position, OverlayHolder holder, int top, int bottom) {
        overlayViews.remove(position);
        post(new ListItemUpdateRunnable(this, holder));
        layoutOverlay(holder.view, top, bottom);
    }

    /**
     * Queues ListItemRefreshRunnable for the holder and shifts its view to the given content
     * position.
     */
    private void offsetDetachedOverlay(OverlayHolder holder, int top) {
        post(new ListItemRefreshRunnable(this, holder));
        offsetOverlayView(holder.view, top);
    }

    /**
     * Queues ListItemSyncRunnable and collapses the view to zero height at content origin.
     */
    private void hideOverlay(OverlayHolder holder) {
        post(new ListItemSyncRunnable(this, holder));
        layoutOverlay(holder.view, 0, 0);
    }

    public void putScrapView(int type, View view) {
        scrapViews.put(type, view);
    }

    /**
     * Inverse of addOverlayView: removes the view without requesting layout, reports an expanded
     * item's detach to the adapter, and pools the view under its type.
     */
    void recycleOverlay(OverlayHolder holder) {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "detachOverlay " + holder.view);
        }
        removeViewInLayout(holder.view);

        // Type 0 is the expanded mail item.
        if (holder.viewType == 0) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "detachExpandItemView: " + holder.view);
            }
            adapter.onExpandItemDetached(holder.view);
        }

        scrapViews.put(holder.viewType, holder.view);
    }

    /**
     * Never takes a gesture the web view reports as touching. Otherwise a down stores its point
     * and asks the page to reduce its spacer, and a move is taken once it travels more than
     * touchSlop from lastTouchY; with slop 24, down at 500 and a move to 530, the distance is 30
     * and the gesture is intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int action = ev.getActionMasked();

        final float y = ev.getY();

        if (webView != null && webView.isTouching()) {
            intercept = false;

            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    Container webview handle touch");
            }
        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = ev.getY();
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();

                    if (webView == null) {
                        if (MailSettings.debugLog) {
                            Logger.debug("MailThreadListView", "    onInterceptTouchEvent webview is null");
                        }
                    } else {
                        webView.loadUrl("javascript:reduceSpacerHeight()");
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    final int yDiff = (int) Math.abs(y - lastTouchY);

                    if (yDiff > touchSlop) {
                        if (MailSettings.verboseCharsetLog) {
                            Logger.debug("MailThreadListView", "      => yDiff > slop: " + yDiff);
                        }

                        lastTouchY = y;

                        intercept = true;
                    }

                    break;
                }
                default:
                    break;
            }
        }

        return intercept;
    }

    /**
     * After this group intercepts, the child holding the gesture is cancelled and moves arrive
     * here, so the web view first gets a synthetic ACTION_DOWN at the original down point before
     * the first move or pointer-down. Every event is then forwarded; true is returned when no web
     * view exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            fakeTouchSent = false;
        } else if (!fakeTouchSent &&
                (MotionEvent.ACTION_MOVE == action || MotionEvent.ACTION_POINTER_DOWN == action)) {
            forwardFakeMotionEvent(ev, MotionEvent.ACTION_DOWN);
            fakeTouchSent = true;
        }

        boolean handled = true;

        if (webView == null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "    onTouchEvent webview is null");
            }
        } else {
            handled = webView.onTouchEvent(ev);
        }

        return handled;
    }

    /**
     * Recycles every attached overlay and forgets all positions.
     */
    private void clearOverlays() {
        final int count = overlayViews.size();
        for (int i = 0; i < count; i++) {
            OverlayHolder holder = overlayViews.valueAt(i);
            recycleOverlay(holder);
        }

        overlayViews.clear();
    }

    /**
     * Only flags and dirties items; nothing is rebuilt until the next positionOverlays2 call, such
     * as the one from onLayout.
     */
    private void onDataSetChanged2() {
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadListView", "onDataSetChanged()");
        }

        dataSetChanged = true;
        if (viewAdapter != null) {
            final int count = viewAdapter.getCount();
            for (int i = 0; i < count; i++) {
                ThreadItemAdapter.ListItem item = viewAdapter.getItemAt(i);
                item.markDirty();
            }
        }
    }

    /**
     * Only onChanged is overridden, so invalidation of the adapter does not trigger a rebuild.
     */
    private class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            onDataSetChanged2();
        }
    }

    /**
     * Sends a copy so the original event reaching the web view is unchanged; a synthetic down is
     * moved to the recorded down point.
     */
    private void forwardFakeMotionEvent(MotionEvent event, int action) {
        if (webView == null) {
            if (MailSettings.debugLog) {
                Logger.debug("MailThreadListView", "forwardFakeMotionEvent webview is null, " + action);
            }
        } else {
            MotionEvent tmpEv = MotionEvent.obtain(event);
            tmpEv.setAction(action);

            if (action == MotionEvent.ACTION_DOWN) {
                tmpEv.setLocation(touchDownX, touchDownY);
            }

            webView.onTouchEvent(tmpEv);
        }
    }

    /**
     * Ignored until the page finishes loading. A deferred full pass runs on the first scroll after
     * it was requested; every other scroll only tracks motion.
     */
    @Override
    public void onPositionChanged(int x, int y) {
        if (!pageFinished) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "onScrollChanged, mIsPageFinished is false");
            }
            return;
        }

        if (waitNextScrollChange) {
            waitNextScrollChange = false;
            positionOverlays2(x, y);
        } else {
            trackMotionScroll2(y);
        }
    }

    /**
     * Fills boundary with the content range that overlays should cover: normally offsetY to
     * offsetY plus height. During a fling it widens toward the scroller's current Y and by one
     * collapsed item, clamped by the handler's getCurrentX on top and getCurrentY below. For
     * example offsetY 2000, height 800, positive velocity, scroller at 1500, getCurrentX 0 and
     * collapseItemHeight 120 give (1380, 2800).
     */
    private void getFlingBoundary(int[] boundary) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "getFlingTopBottomBoundary(), " +
                    "enlarge: " + collapseItemHeight);
        }

        int flingTop = offsetY;
        int flingBottom = offsetY;

        int flingCurrentY = offsetY;
        float velocityY = 0f;

        ScrollGestureHandler handler = (webView == null ? null :
                webView.getFlingHandler());

        // Widening happens only while the handler reports scrolling and its scroller is still
        // running.
        if (handler != null && handler.isScrolling()) {
            if (handler.getScroller().computeScrollOffset()) {
                flingCurrentY = handler.getScroller().getCurrY();
                velocityY = handler.getVelocity();

                if (MailSettings.verboseCharsetLog) {
                    Logger.debug("MailThreadListView", "    => flingCurrentY: " + flingCurrentY);
                }

                // Positive velocity widens the top side, negative the bottom side, and only when
                // the scroller position lies between offsetY and the clamp.
                if (flingCurrentY != offsetY) {
                    if (velocityY > 0f) {
                        if (flingCurrentY >= handler.getCurrentX() && flingCurrentY < offsetY) {
                            flingTop = flingCurrentY;
                            if (MailSettings.verboseCharsetLog) {
                                Logger.debug("MailThreadListView", "    => enlarge top Boundary: " +
                                        offsetY + " -> " + flingTop);
                            }
                        }
                    } else if (velocityY < 0f) {
                        if (flingCurrentY > offsetY && flingCurrentY <= handler.getCurrentY()) {
                            flingBottom = flingCurrentY;
                            if (MailSettings.verboseCharsetLog) {
                                Logger.debug("MailThreadListView", "    => enlarge bottom Boundary: " +
                                                (offsetY + getHeight()) + " -> " + (flingBottom + getHeight()));
                            }
                        }
                    }
                }

                // The collapsed-item margin is applied even when the scroller position did not
                // widen the window.
                if (collapseItemHeight > 0 ) {
                    if (velocityY > 0f) {
                        if (flingTop - collapseItemHeight < handler.getCurrentX()) {
                            flingTop = handler.getCurrentX();
                        } else {
                            flingTop -= collapseItemHeight;
                        }

                        if (MailSettings.verboseCharsetLog) {
                            Logger.debug("MailThreadListView", "    => enlarge top Boundary with collapseItemHeight: " + flingTop);
                        }
                    } else if (velocityY < 0f) {
                        if (flingBottom + collapseItemHeight > handler.getCurrentY()) {
                            flingBottom = handler.getCurrentY();
                        } else {
                            flingBottom += collapseItemHeight;
                        }

                        if (MailSettings.verboseCharsetLog) {
                            Logger.debug("MailThreadListView", "    => enlarge bottom Boundary with collapseItemHeight: " +
                                    (flingBottom + getHeight()));
                        }
                    }
                }
            }
        }

        // The bottom bound so far is a top edge; adding the view height turns it into the window's
        // bottom.
        flingBottom += getHeight();

        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "        => boundary: (" + flingTop +
                    ", " + flingBottom + ")");
        }

        if (boundary == null || boundary.length < 2) {
            boundary = new int[2];
        }

        boundary[0] = flingTop;
        boundary[1] = flingBottom;
    }

    /**
     * Cheap per-scroll pass that uses stored heights: visible items get a view, a refresh when
     * dirty, or only a shift, while attached items leaving the window are unlinked into
     * tempScrapViews. obtainOverlayView can reuse those holders for items coming into view later
     * in the same walk; leftovers are parked below the screen.
     */
    public void trackMotionScroll2(int offsetY) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailThreadListView", "trackMotionScroll(), y: " + offsetY);
        }

        setOffsetY(offsetY);

        if (viewAdapter == null) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    => mViewAdapter is null");
            }
        } else if (overlayPositions == null) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "    => mOverlayPositions is null");
            }
        } else {
            int flingTop = 0;
            int flingBottom = 0;

            int[] boundary = new int[] {0, 0};
            getFlingBoundary(boundary);
            flingTop = boundary[0];
            flingBottom = boundary[1];

            // Starts empty so only holders unlinked in this walk are available for reuse.
            tempScrapViews.clear();

            final int itemCount = viewAdapter.getCount();
            int top = 0;
            int bottom = 0;

            for (int i = 0; i < itemCount; i++) {
                ListItem item = viewAdapter.getItemAt(i);
                OverlayHolder holder = overlayViews.get(i);

                View view = (holder == null ? null : holder.view);

                // Stored heights from earlier passes decide positions here; an item re-measured
                // below moves every later item by the difference.
                final int height = item.getState();
                top = bottom;
                bottom += height;

                if (top != bottom && bottom > flingTop && top < flingBottom) {
                    // The current position MUST become onscreen
                    if (view == null) {
                        // The current onscreen view is still unavailable
                        view = obtainOverlayView(i);

                        final int height2 = measureOverlayHeight(view);

                        item.updateState(height2);
                        item.markClean();
                        bottom = top + height2;

                        layoutOverlay(view, top, bottom);
                    } else if (!item.isClean()){
                        // Item content changed, refresh and re-measure its view.
                        viewAdapter.getView(i, view, this);

                        int height2 = measureOverlayHeight(view);
                        item.updateState(height2);
                        item.markClean();
                        bottom = top + height2;

                        layoutOverlay(view, top, bottom);
                    } else {
                        // Clean and attached: only moved by the scroll delta, with no rebind or
                        // measure.
                        offsetOverlayView(view, top);
                    }
                } else if (holder != null) {
                    overlayViews.remove(i);
                    tempScrapViews.put(holder.viewType, holder);
                }
            }

            int heightAdapter = (bottom - this.offsetY);
            updateSpacerView(heightAdapter);

            int count = 0;
            // Holders nobody reused are moved one pixel below the visible area and handed to the
            // posted refresh runnable.
            for (OverlayHolder holder : tempScrapViews.values()) {
                offsetDetachedOverlay(holder, this.offsetY + getHeight() + 1);
                count++;
            }

            tempScrapViews.clear();
        }
    }

    public void setIsPageFinished(boolean isPageFinished) {
        this.pageFinished = isPageFinished;
    }

    /**
     * y is the screen position where content ends; with height 1600 and y 1200 the spacer covers
     * 1200..1600, and at or past the bottom edge it is laid out with zero size.
     */
    private void updateSpacerView(int y) {
        if (y < getHeight()) {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "updateSpacerView,  top: " + y +
                        ", bottom: " + getHeight());
            }
            spacerView.layout(0, y, getWidth(), getHeight());
        } else {
            if (MailSettings.verboseCharsetLog) {
                Logger.debug("MailThreadListView", "updateSpacerView 0, bottom: " + y +
                        ", listViewHeight: " + getHeight());
            }
            spacerView.layout(0, 0, 0, 0);
        }
    }

    /**
     * Stops listeners and destroys the web view after removing it; later calls see null and skip
     * web view work.
     */
    public void destroyWebView() {
        if (webView != null) {
            removeView(webView);

            webView.releaseListeners();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Clears the web view cache including disk files and asks it to free memory, leaving the page
     * loaded.
     */
    public void freeWebViewMemory() {
        if (webView != null) {
            webView.clearCache(true);
            webView.freeMemory();
        }
    }

    /**
     * Pairs a view with its view type, which picks its pool and decides whether the adapter hears
     * about attach and detach.
     */
    public static class OverlayHolder {
        public View view;
        public int viewType;

        public OverlayHolder(View view, int viewType) {
            this.view = view;
            this.viewType = viewType;
        }
    }

    /**
     * Implemented by overlay views that can add their div height entries to the JSON sent to the
     * page, scaled to page pixels.
     */
    public interface DivHeightWriter {
        public void writeDivHeight(final JSONArray divHeight, final float scale,
                final boolean isFullExpandEnabled);
    }

    /**
     * Builds one entry {key: divId, height, viewHeight} with both numbers stored as strings; on a
     * JSONException the error is logged and the partly filled object is returned.
     */
    public static JSONObject createHeightJson(String key, String divId, float height,
            float viewHeight) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, divId);
            json.put("height", String.valueOf(height));
            json.put("viewHeight", String.valueOf(viewHeight));
        } catch (JSONException e) {
            Logger.error("MailThreadListView", "getJSONObject exception: " + divId +
                    ", " + String.valueOf(height) + ", " + String.valueOf(viewHeight), e);
        }

        return json;
    }
}
