/*
 * Vertical axis helper for a table host: it maps the generic rectangle, child and layout-param
 * accessors onto a vertically scrolling view, and it drives scrolling so that items settle on the
 * vertical middle of the content area. updateSelection adjusts a requested delta with
 * computeEdgeScroll or computeScrollByPosition and passes the result to host.smoothScrollBy.
 * scrollToPosition moves the children, recycles the ones that left the screen and refills, while
 * onScroll uses host.centerFinder to snap a chosen point of a view to the host's middle.
 * lastFirstTag and cachedIndex carry the upward indexed search from one call to the next.
 */
package com.htc.lib1.cc.view.table;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.view.CenterFinder;

public class VerticalAxisHelper extends TableLayoutBase {

    /**
     * Tag of the first child seen by the last upward indexed search, with cachedIndex holding the
     * index entry found for it; Integer.MAX_VALUE means nothing is cached, so the next upward
     * search recomputes the entry.
     */
    private int lastFirstTag = Integer.MAX_VALUE;
    private int cachedIndex;
    public VerticalAxisHelper(TableLayoutHost host) {
        super(host);
        // itemHeight holds a gravity value here, and getGravity later keeps only its horizontal
        // bits.
        itemHeight = Gravity.LEFT;
        spacing = host.defaultSpacing;
    }
    @Override
    public int getRectLeft(Rect rect) {
        // The rect accessors swap axes: the "left/right" getters read top/bottom and the
        // "top/bottom" getters read left/right, so callers written for the scroll axis get
        // vertical extents.
        return rect.top;
    }
    @Override
    public int getRectRight(Rect rect) {
        return rect.bottom;
    }
    @Override
    public int getRectTop(Rect rect) {
        return rect.left;
    }
    @Override
    public int getRectBottom(Rect rect) {
        return rect.right;
    }
    @Override
    public int getChildTop(View child) {
        return child.getTop();
    }
    @Override
    public int getChildBottom(View child) {
        return child.getBottom();
    }
    @Override
    public int getChildLeft(View child) {
        return child.getLeft();
    }
    @Override
    public int getChildRight(View child) {
        return child.getHeight();
    }
    @Override
    public int getChildWidth(View child) {
        return child.getMeasuredWidth();
    }
    @Override
    public int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }
    @Override
    public int getLayoutParamsWidth(AbstractTableView.ItemSize lp) {
        return lp.width;
    }
    @Override
    public int getLayoutParamsHeight(AbstractTableView.ItemSize lp) {
        return lp.height;
    }

    @Override
    public ChildMetrics getChildMetrics(int widthMetrics, int heightMetrics) {
        final ChildMetrics metrics = new ChildMetrics();
        // Splits the two measure specs into their modes and sizes and keeps the raw specs as well:
        // the width mode goes to viewType, the height mode to size, the width size to start and
        // the height size to end.
        metrics.viewType = View.MeasureSpec.getMode(widthMetrics);
        metrics.size = View.MeasureSpec.getMode(heightMetrics);
        metrics.start = View.MeasureSpec.getSize(widthMetrics);
        metrics.end = View.MeasureSpec.getSize(heightMetrics);
        metrics.measureSpec = widthMetrics;
        metrics.spare = heightMetrics;
        return metrics;
    }
    @Override
    public AbstractTableView.ItemSize createLayoutParams() {
        return new AbstractTableView.ItemSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }
    @Override
    public void setChildTop(View child, int top, int bottom) {
        // Passes both arguments straight to View.measure as the width and height measure specs.
        child.measure(top, bottom);
    }
    @Override
    public int getStartMargin() {
        return host.getVerticalFadingEdgeLength();
    }
    @Override
    public int getRowSpacing() {
        return headerSize;
    }
    @Override
    public void setColumnWidth(int width) {
        // The value stored here is what getRowSpacing returns, while getColumnWidth reads
        // host.columnWidth instead.
        headerSize = width;
    }
    @Override
    public int getItemSpacing() {
        return spacing;
    }
    @Override
    public int getListPadding() {
        return host.getVerticalScrollbarWidth();
    }
    @Override
    public void setBounds(int start, int end) {
        host.applyBounds(start, end);
    }
    @Override
    public int getColumnWidth() {
        return host.columnWidth;
    }
    @Override
    public int getGravity() {
        return itemHeight & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
    @Override
    public void layoutChildRect(View child, int left, int top, int right, int bottom) {
        child.layout(left, top, right, bottom);
    }
    @Override
    public void offsetChildLeft(View child, int left) {
        child.offsetLeftAndRight(left);
    }
    @Override
    public void setChildBottom(View child, int top) {
        child.offsetTopAndBottom(top);
    }
    @Override
    public void shiftChildren(int pixel) {
        int count = host.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = host.getChildAt(i);
            child.offsetTopAndBottom(pixel);
        }
    }
    @Override
    public void onFling(AbstractTableView.ItemScroller scroller, float velocityX, float velocityY) {
        // Only the vertical axis flings, and the velocity is negated so that a downward finger
        // motion scrolls content toward earlier items.
        scroller.fling(0, (int) -velocityY);
    }
    @Override
    protected void scrollToPosition(int position, int delta) {
        // A negative delta moves content upward, which this class treats as scrolling "down"
        // toward later items.
        boolean down = delta < 0;
        int scrollAmount = host.getTableViewSlideOffset();
        int mTempDelta = delta;
        // Limits one step to the host slide offset, keeping the sign; with delta -500 and an
        // offset of 200, the children move by -200.
        if (Math.abs(delta) > scrollAmount) {
            mTempDelta = down ? -scrollAmount : scrollAmount;
        }
        host.offsetChildren(mTempDelta);
        // Layout requests stay blocked while views are detached and refilled, so the intermediate
        // child list does not trigger a relayout.
        host.setBlockLayoutRequests(true);
        detachOffscreenViews(down);
        fillMore(down);
        host.setBlockLayoutRequests(false);
    }

    /**
     * Recycles the children that a scroll pushed fully outside the padded area, detaches them in
     * one block, and keeps host.firstPosition equal to the adapter position of child 0.
     */
    public void detachOffscreenViews(boolean down) {
        int childrenTop;
        int count = host.getChildCount();
        int firstPosition = host.firstPosition;
        int start = 0;
        int i = 0;
        // Scanning from the top stops at the first child whose bottom still reaches the top
        // padding, so only a leading run of children is scrapped.
        if (down) {
            childrenTop = host.getPaddingTop();
            i = 0;
            while (i < count) {
                View child = host.getChildAt(i);
                if (child.getBottom() >= childrenTop) {
                    break;
                } else {
                    host.recycler.addScrapView(child);
                    i++;
                }
            }
        }
        // Scanning from the bottom scraps the trailing children whose top is below the bottom
        // padding, and start ends at the lowest scrapped index; if none is scrapped, start and i
        // stay 0 and nothing is detached.
        if (!down) {
            childrenTop = host.getHeight() - host.getPaddingBottom();
            i = 0;
            for (int s = count - 1; s >= 0; s--) {
                View child = host.getChildAt(s);
                if (child.getTop() <= childrenTop) {
                    break;
                } else {
                    host.recycler.addScrapView(child);
                    i++;
                    start = s;
                }
            }
        }
        host.detachViewsFromParent(start, i);
        if (down) {
            // Only removing leading children shifts the first visible position; trailing removals
            // leave it unchanged.
            host.firstPosition += i;
        }
    }

    /**
     * Limits a scroll so that the last item (when moving down) or item 0 (when moving up) stops
     * with its centre on the content midpoint from getMaxRows; if that item has no attached child,
     * the delta is returned unchanged.
     */
    public int computeEdgeScroll(boolean down, int delta) {
        int indexToMeasure = down ? host.itemCount - 1 : 0;
        View child = host.getChildAt(indexToMeasure - host.firstPosition);
        if (child == null) {
            return delta;
        }
        int childPos = getViewCenter(child);
        int offset = getMaxRows();
        // With overscroll on and canFill false, the end item may pass the midpoint by up to
        // overScrollDistance, and the delta is halved past the midpoint; for example, offset 400,
        // distance 100, centre 350 and delta -60 give max(-50, -30) = -30.
        if (host.overScrollEnabled && !canFill) {
            if (down) {
                int temp = offset - host.overScrollDistance - childPos;
                return ((childPos > (offset - host.overScrollDistance)) ? (Math.max(temp, childPos > offset ? delta : delta / 2)) : 0);
            } else {
                int temp = host.overScrollDistance + offset - childPos;
                return ((childPos < (host.overScrollDistance + offset)) ? (Math.min(temp, childPos >= offset ? delta / 2 : delta)) : 0);
            }
        }
        // Without overscroll, the delta is clamped so the item lands exactly on the midpoint:
        // offset 400, centre 500 and delta -300 give max(-100, -300) = -100, and an item already
        // past the midpoint returns 0.
        if ((down && (childPos > offset) || (!down && (childPos < offset)))) {
            int temp = offset - childPos;
            return (down ? (Math.max(temp, delta)) : (Math.min(temp, delta)));
        }
        return 0;
    }

    /**
     * Like computeEdgeScroll, but the target is the visible child whose tag matches an entry of
     * indices near the current view. Child tags must be Integers, because a null tag fails on
     * unboxing, and when no target is found the delta passes through unchanged.
     */
    public int computeScrollByPosition(boolean down, int delta) {
        View child = null;
        if (indexed && (pendingIndex >= 0)) {
            int currentPosition = host.getCount() - 1;
            if (down) {
                if (host.getChildAt(2) != null) {
                    int tag = (Integer) (host.getChildAt(2).getTag());
                    int secondTag = (Integer) (host.getChildAt(1).getTag());
                    int i = indices.length - 1;
                    // Walks indices from the end to the last entry at or below the third child's
                    // tag, and stops early at an entry equal to the second child's tag.
                    while (i > -1 && tag < indices[i] && secondTag != indices[i]) {
                        i--;
                    }
                    if ((i >= 0) && ((currentPosition - pendingIndex) != indices[i])) {
                        int firstTag = (Integer) (host.getChildAt(0).getTag());
                        // Turns the index entry into a child slot relative to the first child's
                        // tag. A negative result wraps by the item count, so with count 20, first
                        // tag 18 and entry 2, slot -16 becomes 4.
                        int newFirstViewIndex = indices[i] - firstTag;
                        //It is wrap around so the indices is behind first view's tag
                        if (newFirstViewIndex < 0) { //wrap around
                            newFirstViewIndex = host.getCount() + newFirstViewIndex;
                        }
                        child = host.getChildAt(newFirstViewIndex);
                    } else {
                        child = null;
                    }
                }
            } else {
                if (host.getChildAt(0) != null) {
                    int tag = (Integer) (host.getChildAt(0).getTag());
                    int i = 0;
                    // A fresh pending index discards the cached state, so the lookup below runs
                    // again.
                    if (hasPendingIndex) { //Initial state
                        lastFirstTag = Integer.MAX_VALUE;
                    }
                    // When the first tag did not grow since the last call (or nothing is cached),
                    // the first entry at or above the tag is searched for and cached.
                    if (lastFirstTag >= tag) {
                        hasPendingIndex = false;
                        for (i = 0; i < indices.length; i++) {
                            if (tag <= indices[i]) {
                                break;
                            }
                        }
                        lastFirstTag = tag;
                        cachedIndex = i;
                    } else {
                        // Otherwise the cached entry is reused only while some index still equals
                        // the third child's tag or the remembered first tag; if none does, entry 0
                        // is used and the cache is cleared.
                        View thirdChild = host.getChildAt(2);
                        Integer thirdTag = thirdChild != null ? (Integer) (thirdChild.getTag()) : null;

                        // Keep the cached index only while an index still matches the visible views
                        boolean hitSth = false;
                        for (int index = 0; index < indices.length; index++) {
                            if ((thirdTag != null && indices[index] == thirdTag) || indices[index] == lastFirstTag) {
                                hitSth = true;
                                break;
                            }
                        }
                        if (hitSth) {
                            i = cachedIndex;
                        } else {
                            i = 0;
                            lastFirstTag = Integer.MAX_VALUE;
                        }
                    }
                    if (i < indices.length && ((currentPosition - pendingIndex) != indices[i])) {
                        if (host.getChildAt(0) != null) {
                            int firstTag = (Integer) (host.getChildAt(0).getTag());
                            int newFirstViewIndex = indices[i] - firstTag;
                            //It is wrap around so the indices is behind first view's tag
                            if (newFirstViewIndex < 0) { //wrap around
                                newFirstViewIndex = host.getCount() + newFirstViewIndex;
                            }
                            child = host.getChildAt(newFirstViewIndex);
                        }
                    }
                }
            }
        }
        if (child == null) {
            return delta;
        }
        int childPos = getViewCenter(child);
        int offset = getMaxRows();
        if (host.overScrollEnabled && !canFill) {
            if (down) {
                int temp = offset - host.overScrollDistance - childPos;
                return ((childPos > (offset - host.overScrollDistance)) ? (Math.max(temp, childPos > offset ? delta : delta / 2)) : 0);
            } else {
                int temp = host.overScrollDistance + offset - childPos;
                return ((childPos < (host.overScrollDistance + offset)) ? (Math.min(temp, childPos >= offset ? delta / 2 : delta)) : 0);
            }
        } else {
            // Without overscroll, a target already on the midpoint stops the scroll, a target on
            // the near side lets the full delta through, and a target on the far side is clamped
            // to land on the midpoint.
            if (down) {
                if (childPos == offset) {
                    return 0;
                }
                if (childPos < offset) {
                    return delta;
                }
            } else {
                int temp = offset - childPos;
                if (childPos == offset) {
                    return 0;
                }
                if (childPos > offset) {
                    return delta;
                }
            }
            int temp = offset - childPos;
            return (down ? (Math.max(temp, delta)) : (Math.min(temp, delta)));
        }
    }
    public int getViewCenter(View view) {
        return (view.getTop() + view.getBottom()) / 2;
    }
    @Override
    public int getMaxRows() {
        // Vertical midpoint of the padded content area: height 800 with paddings 40 and 60 gives
        // 700 / 2 + 40 = 390.
        return (host.getHeight() - host.getPaddingTop() - host.getPaddingBottom()) / 2 + host.getPaddingTop();
    }
    public void scrollByAmount(AbstractTableView.ItemScroller scroller, int mDiffY) {
        scroller.scrollBy(0, mDiffY);
    }
    @Override
    public void onScroll(AbstractTableView.ItemScroller scroller) {

        View[] childArray = host.getAllVisibleViews();
        if (childArray == null || childArray.length <= 0 || host.centerFinder == null) {
            return;
        }
        // The finder picks a view and a percentage of its height; if it finds nothing, the scroll
        // ends and state 0 is reported.
        CenterFinder.Result result = host.centerFinder.findCenter(childArray, host.firstPosition);
        if (result == null) {
            host.finishScroll();
            host.reportScrollStateChange(0);
            return;
        }
        //convert to visible rect
        float startPoint = result.view.getTop();
        int rectHeight = result.view.getHeight();
        // The point at percent of the view's height from its top is moved to half the host height
        // (padding is not counted). With top 300, height 200, 25 percent and host height 800, the
        // point is 350 and the scroll is 50.
        float modifyHeight = (rectHeight * result.percent) / 100.0F;
        modifyHeight = startPoint + modifyHeight;
        int mDiffY = host.getHeight() / 2 - (int) modifyHeight;

        if (mDiffY != 0) {
            scrollByAmount(scroller, mDiffY);
        } else {
            host.finishScroll();
            host.reportScrollStateChange(0);
        }
    }
    @Override
    public void updateSelection(int selectedPos, int delta, boolean min) {
        int mTempDelta = delta;
        boolean down = delta < 0;
        // computeScrollByPosition is used only when scrolling is not locked, the table is indexed,
        // an index is pending and wrapAround is set; otherwise a wrap-around table keeps the raw
        // delta and any other table is clamped at its ends.
        if (!host.isScrollLocked() && indexed) {
            if (pendingIndex < 0) {
                mTempDelta = wrapAround ? mTempDelta : computeEdgeScroll(down, mTempDelta);
            } else {
                mTempDelta = wrapAround ? computeScrollByPosition(down, mTempDelta) : computeEdgeScroll(down, mTempDelta);
            }
        } else {
            mTempDelta = wrapAround ? mTempDelta : computeEdgeScroll(down, mTempDelta);
        }
        // If clamping turned a non-zero delta into 0 and min is set, the running fling is ended.
        if ((mTempDelta != delta) && mTempDelta == 0 && min) {
            host.flingRunnable.endFling(false);
        }
        host.smoothScrollBy(0, mTempDelta);
    }

    @Override
    public boolean handleKey(int keyCode, int firstPosition, int lastPosition, int selectedIndex) {
        switch (keyCode) {
            // Up moves back one row of spanCount items, clamped at 0, but only when the first
            // visible position is not item 0; every handled key notifies the listener with event 2
            // and returns true.
            case View.FOCUS_UP:
                if (firstPosition > 0) {
                    host.touchMode = 6;

                    host.setSelectionInt(Math.max(0, selectedIndex - spanCount));

                    if (host != null && host.eventListener != null) {
                        host.eventListener.onEvent(host, 2);
                    }
                    return true;
                }
                break;

            case View.FOCUS_DOWN:
                if (lastPosition < host.getCount() - 1) {
                    // Down moves forward one row, clamped to the last item: with spanCount 3,
                    // index 7 and count 9, min(10, 8) = 8.
                    int selectedPos = spanCount + selectedIndex;
                    host.touchMode = 6;
                    host.setSelectionInt(Math.min(selectedPos, host.getCount() - 1));
                    if (host != null && host.eventListener != null) {
                        host.eventListener.onEvent(host, 2);
                    }
                    return true;
                }
                break;

            // Left and right move one item at a time, staying within the visible range
            // firstPosition..lastPosition.
            case View.FOCUS_LEFT:
                if (selectedIndex > firstPosition) {
                    host.touchMode = 6;
                    host.setSelectionInt(selectedIndex - 1);
                    if (host != null && host.eventListener != null) {
                        host.eventListener.onEvent(host, 2);
                    }
                    return true;
                }
                break;

            case View.FOCUS_RIGHT:
                if (selectedIndex < lastPosition) {
                    host.touchMode = 6;
                    host.setSelectionInt(selectedIndex + 1);
                    if (host != null && host.eventListener != null) {
                        host.eventListener.onEvent(host, 2);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
    @Override
    public void setScrollable(boolean scrollable) {
        // When canFill is true, both scroll-limiting methods skip the overscroll branch and clamp
        // strictly at the midpoint.
        canFill = scrollable;
    }
}
