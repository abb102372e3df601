package com.htc.lib1.cc.view.table;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A helper class that encapsulates a set of base method for table view. <br>
 *
 */
public abstract class TableLayoutBase {


    protected TableLayoutHost host = null;

    protected int spanCount = -1;

    /** The backed column width.
    */
    protected int columnWidth;

    /** The backed item height. */
    protected int itemHeight ;

    /** The header/footer height.
     */
    protected int headerSize = 0;

    /** The height for space between rows.
        */
    protected int spacing = 0;

    /**
     * The last child laid out by fillLine
     */
    protected View referenceView = null;
    /**
     * The last child of the last line that contained the selected view
     */
    protected View anchorView = null;

    /**
     * whether items can be fill the possible space
     */
    protected boolean canFill = true;
    protected boolean wrapAround = false;

    /** Whether index bar visible.
    */
    protected boolean indexed = false;

    /** Specified the index alias and position for positioning.
        */
    int[] indices = null;

    /** The pending position set by {@link #setPendingIndex(int)}.
        */
    protected int pendingIndex = -1;
    protected boolean hasPendingIndex = false;

    // Abstract methods for table view

    /** Returns the maximum number of rows or columns. */
    public abstract int getMaxRows();

    /** Scrolls the table to the given position with the given offset.
    */
    protected abstract void scrollToPosition(int verticalPosition, int offset);

    /** Returns the top of the rectangle for the given {@link Rect}
    */
    public abstract int getRectTop(Rect rect);

    /** Returns the bottom of the rectangle for the given {@link Rect}
    */
    public abstract int getRectBottom(Rect rect);

    /** Returns the left of the rectangle for the given {@link Rect}
    */
    public abstract int getRectLeft(Rect rect);

    /** Returns the right of the rectangle for the given {@link Rect}
    */
    public abstract int getRectRight(Rect rect);

    /** Returns the top of the child for this position. That is, where
     *  the top edge of the scollable view.
    */
    public abstract int getChildTop(View child);

    /** Returns the bottom of the child for this position. That is, where
     *  the bottom edge of the scollable view.
    */
    public abstract int getChildBottom(View child);

    /** Returns the right of the child for this position. That is, where
     *  the right edge of the scollable view.
    */
    public abstract int getChildRight(View child);

    /** Returns the left of the child for this position. That is, where
     *  the left edge of the scollable view.
    */
    public abstract int getChildLeft(View child);


    /** Returns the width of the child for this position. That is, the width of scollable view.
    */
    public abstract int getChildWidth(View child);

    /** Returns the height of the child for this position. That is, the height of scollable view.
    */
    public abstract int getChildHeight(View child);

    /** Returns the start margin considering all paddings.
    */
    public abstract int getStartMargin();

    public abstract int getColumnWidth();

    public abstract void setChildBottom(View child, int bottom);
    public abstract void setChildTop(View child, int top, int height);
    public abstract void offsetChildLeft(View child, int offset);
    public abstract int  getRowSpacing(); // spacing between items of one line
    public abstract int  getItemSpacing(); // spacing between lines

    /** Abstract functions for layout params */
    public abstract AbstractTableView.ItemSize createLayoutParams();
    public abstract int getLayoutParamsWidth(AbstractTableView.ItemSize lp);
    public abstract int getLayoutParamsHeight(AbstractTableView.ItemSize lp);

    /** Returns the horizontal gravity of the children in a line */
    public abstract int getGravity();

    /** Returns the extra size added to the measured start size for view type 0 */
    public abstract int getListPadding();

    // Layout related methods

    /** Shift childs on list to/toward top/left
     */
    public abstract void shiftChildren(int deltaY);

    /** Update this view selected position state.
    */
    public abstract void updateSelection(int selectedPosition, int coordinate, boolean flowDown);

    /** Whether it's scrollable for this view.
    */
    public abstract void setScrollable(boolean enable);

    /** Ask to be scrolled to the specified location */
    public abstract void onScroll(AbstractTableView.ItemScroller scroller);
    public abstract void onFling(AbstractTableView.ItemScroller scroller, float velocityX, float velocityY);

    /** Handle scroll related functions */
    public abstract boolean handleKey(int type, int direction, int spanCount, int height);

    public TableLayoutBase(TableLayoutHost parent) {
        this.host = parent;
    }

    /** Set up a rectangle for clipping */
    public abstract void setBounds(int hostWidth, int hostHeight);

    /**
     * Advance a position by a positive amount
     *
     * @return offset increased by adjust if direction is positive, offset otherwise
     */
    public static int advanceIfPositive(int offset, int adjust, int direction) {
        return direction > 0 ? offset + adjust : offset;
    }

    /**
     * Adjust a position by a negative amount if the line starting at first
     * does not reach the last item
     *
     * @return offset decreased by adjust if the line does not reach the last item, offset otherwise
     */
    public static int clampOffset(int offset, int adjust, int span, int first, int total) {
        return first + span - 1 < total - 1 ? offset - adjust : offset;
    }

    /**
     * Adjusts the top edge of child to fix within the top of the
     * layout area.
     *
     * @param referenceView child view
     * @param topEdge top of the layout area
     * @param layoutBottom bottom of the layout area
     */
    protected void adjustTopEdge(View referenceView,
            int topEdge, int layoutBottom) {
        int top = getChildTop(referenceView);
        if (top < topEdge) {
            shiftChildren(Math.min(topEdge-top, layoutBottom - getChildBottom(referenceView)));
        }
    }

    /**
     * Adjusts the bottom edge of child to fix within the bottom of the
     * layout area.
     *
     * @param referenceView child
     * @param layoutTop top of the layout area
     * @param bottomEdge bottom of the layout area
     */
    protected void adjustBottomEdge(View referenceView,
            int layoutTop, int bottomEdge) {
        int bottom = getChildBottom(referenceView);
        if (bottom > bottomEdge) {
            shiftChildren(-Math.min(getChildTop(referenceView) - layoutTop,
                    getChildBottom(referenceView) - bottomEdge));
        }
    }

    /**
     * Fills the table from the bottom to the top of the view.
     *
     * @param verticalPosition The adapter position of the item at the
     *        bottom of the window.
     * @param bottomEdge Bottom edge of the bottommost child.
     * @return The selected view, if it was laid out.
     */
    protected View fillBackward(int verticalPosition, int bottomEdge) {
        View referenceView = null;
        int topBorder = getRectLeft(host.padding);
        while (bottomEdge > topBorder && verticalPosition >= 0) {
            View temp = fillLine(verticalPosition, bottomEdge, false);
            if (temp != null) {
                referenceView = temp;
            }
            // Reads the field set by fillLine, not the local, so the next line is placed above
            // this line even when it held no selection.
            bottomEdge = getChildTop(this.referenceView) - getItemSpacing();
            // After the loop firstPosition is the start of the topmost line filled.
            host.firstPosition = verticalPosition;
            verticalPosition -= spanCount;
        }
        // With wrap-around, space left above item 0 is filled with items from the end of the data
        // by shifting the position up by itemCount.
        if (wrapAround && bottomEdge > topBorder && verticalPosition < 0) {
            verticalPosition += host.itemCount;
            while (bottomEdge > topBorder && verticalPosition >= 0) {
                View temp = fillLine(verticalPosition, bottomEdge, false);
                if (temp != null) {
                    referenceView = temp;
                }
                bottomEdge = getChildTop(this.referenceView) - getItemSpacing();
                host.firstPosition = verticalPosition;
                verticalPosition -= spanCount;
            }
        }
        if (host.stackFromBottom) {
            // Stacking from the bottom, the topmost line may start before position 0 after the
            // loop; clamped so firstPosition never goes negative.
            host.firstPosition = Math.max(0, verticalPosition + 1);
        }
        return referenceView;
    }

    /**
     * Fills the table from the top to the bottom of the view.
     *
     * @param verticalPosition The adapter position of the item at the
     *        top of the window.
     * @param topEdge Top edge of the topmost child.
     * @return The selected view, if it was laid out.
     */
    protected View fillForward(int verticalPosition, int topEdge) {
        View referenceView = null;
        // Available extent is the host size minus the trailing padding, measured from the host's
        // own origin.
        int bottomBorder = getChildBottom(host) -
                getChildTop(host) - getRectRight(host.padding);
        while (topEdge < bottomBorder && verticalPosition < host.itemCount) {
            View temp = fillLine(verticalPosition, topEdge, true);
            if (temp != null) {
                referenceView = temp;
            }
            topEdge = getChildBottom(this.referenceView) + getItemSpacing();
            verticalPosition += spanCount;
        }
        if (wrapAround && topEdge < bottomBorder && verticalPosition >= host.itemCount) {
            // With wrap-around, firstPosition is moved down by itemCount so that it stays
            // consistent with positions now counted from the start again.
            host.firstPosition -= host.itemCount;
            verticalPosition -= host.itemCount;
            while (topEdge < bottomBorder && verticalPosition < host.itemCount) {
                View temp = fillLine(verticalPosition, topEdge, true);
                if (temp != null) {
                    referenceView = temp;
                }
                topEdge = getChildBottom(this.referenceView) + getItemSpacing();
                verticalPosition += spanCount;
            }
        }
        return referenceView;
    }

    /**
     * Fills a table with a complete line of items, starting from the top if
     * flowDown is true, from the bottom otherwise.
     *
     * @param verticalPosition The position to start inserting children at.
     * @param childrenTop The vertical coordinate of this line.
     * @param flowDown
     *            Whether to start from the top (true) or from the bottom
     *            (false).
     * @return The selected view of this line, if any. */
    protected View fillLine(int verticalPosition, int childrenTop, boolean flowDown) {
        int childLeft = getRectTop(host.padding);
        int columnWidth = this.columnWidth;
        int end;
        if (!host.stackFromBottom) {
            // In top-down mode a line starts at verticalPosition and is cut short at the item
            // count, so the final line may hold fewer than spanCount items.
            end = Math.min(spanCount + verticalPosition, host.getCount());
        } else {
            end = verticalPosition + 1;
            // In stack-from-bottom mode the given position is the last item of the line, so the
            // line is rebuilt backwards from it; with spanCount 3 and position 7 the line covers
            // 5..7 and end is 8. Lines anchor at the end of the data, so the first line may be
            // short.
            verticalPosition = Math.max(0, verticalPosition - spanCount + 1);
        }

        View selectedView = null;
        boolean showSelection = host.shouldShowSelection();
        boolean hasFocus = host.hasSelectionFocus();
        int selectedPosition = host.selectedPosition;
        // Cleared before the loop so that after the call it holds the last child of this line;
        // callers read this.referenceView to find where the next line starts.
        referenceView = null;

        for (int position = verticalPosition; position < end; position++) {
            boolean selected = position == selectedPosition;
            View child = obtainChildView(position, childrenTop, flowDown, childLeft, selected,
                    flowDown ? -1 : position - verticalPosition);
            referenceView = child;
            childLeft += columnWidth;
            // Row spacing goes only between items, never after the last one in the line.
            if (position < end - 1) {
                childLeft += getRowSpacing();
            }
            if (selected && (showSelection || hasFocus)) {
                selectedView = child;
            }
        }
        if (selectedView != null) {
            // Only a line that holds the shown selection becomes the anchor, which
            // fillAroundPosition later uses to place the next selected line.
            anchorView = referenceView;
        }
        return selectedView;
    }

    private View obtainChildView(int position, int childrenTop, boolean flowDown,
                                 int childrenLeft, boolean selected, int index) {
        View child;
        // Scrap views are looked up only when useRecycle is false; otherwise a fresh view always
        // comes from the host.
        if (!host.useRecycle) {
            child = host.recycler.getScrapView(position);
            if (child != null) {
                layoutChild(child, position, childrenTop, flowDown, childrenLeft, selected, true, index);
                return child;
            }
        }
        child = host.obtainView(position);
        // The adapter position is kept in the tag so the child can be matched to its item later.
        child.setTag(Integer.valueOf(position));
        layoutChild(child, position, childrenTop, flowDown, childrenLeft, selected, false, index);
        return child;

    }

    /**
     * Fills the table around the line of the selected position.
     *
     * @param selectedTop The vertical coordinate of the selected line.
     * @param childrenTop The top of the layout area.
     * @param childrenBottom The bottom of the layout area.
     */
    protected View fillFromStart(int selectedTop, int childrenTop, int childrenBottom) {
        final int startMargin = getStartMargin();
        final int selectedPosition = host.selectedPosition;
        final int maxRows = spanCount;
        final int itemSpacing = getItemSpacing();

        int lastInLine = -1;
        int firstInLine;
        if (!host.stackFromBottom) {
            // Start of the selected line: with spanCount 4 and selection 10 this is 8.
            firstInLine = selectedPosition - selectedPosition % maxRows;
        } else {
            // Stacking from the bottom, lines are aligned to the last item, so the index is
            // flipped, rounded to a line, then flipped back. With 10 items, spanCount 4 and
            // selection 5: invert 4, rounded 4, last in line 5, first in line 2.
            int invertIndex = host.itemCount - 1 - selectedPosition;
            lastInLine = host.itemCount - 1 - (invertIndex - invertIndex % maxRows);
            firstInLine = Math.max(0, lastInLine - maxRows + 1);
        }

        // The start margin is applied only when the line does not begin at position 0, so the
        // first line may touch the top edge.
        int topEdge = advanceIfPositive(childrenTop, startMargin, firstInLine);
        // The bottom margin is applied only when the line does not reach the last item, so the
        // last line may touch the bottom edge.
        int bottomEdge = clampOffset(childrenBottom, startMargin, maxRows, firstInLine, host.itemCount);
        View sel = fillLine(host.stackFromBottom ? lastInLine : firstInLine, selectedTop, true);
        host.firstPosition = firstInLine;
        View referenceView = this.referenceView;

        // Pull the selected line fully into view, top first, then bottom; each shift is limited so
        // that it does not push the opposite edge out.
        adjustTopEdge(referenceView, topEdge, bottomEdge);
        adjustBottomEdge(referenceView, topEdge, bottomEdge);
        if (referenceView != null) {
            if (!host.stackFromBottom) {
                // Neighbours are filled only after the selected line is settled, so they start
                // from its final position.
                fillBackward(firstInLine - maxRows, referenceView.getTop() - itemSpacing);
                fillForward(firstInLine + maxRows, referenceView.getBottom() + itemSpacing);
            } else {
                fillForward(lastInLine + maxRows, referenceView.getBottom() + itemSpacing);
                // Stacking from the bottom, the line above ends just before firstInLine, which may
                // not be a multiple of spanCount.
                fillBackward(firstInLine - 1, referenceView.getTop() - itemSpacing);
            }
        } else {
            // A null here means fillLine laid out no child, which happens when its range is empty.
            throw new IllegalArgumentException("referenceView is null, please check the child has made in makeRowColumn()");
        }
        return sel;
    }

    protected View fillFromEnd(int childrenTop, int childrenBottom) {
        final int lastPosition = host.getLastPosition();
        final int maxRows = spanCount;
        final int itemSpacing = getItemSpacing();

        int lastInLine = -1;
        int firstInLine;
        if (!host.stackFromBottom) {
            // The line holding the last position is placed first, at the top, then lines below are
            // filled and the whole table is pulled down to close any gap at the bottom.
            firstInLine = lastPosition - lastPosition % maxRows;
        } else {
            int invertIndex = host.itemCount - 1 - lastPosition;
            lastInLine = host.itemCount - 1 - (invertIndex - invertIndex % maxRows);
            firstInLine = Math.max(0, lastInLine - maxRows + 1);
        }

        int startMargin = getStartMargin();
        final int top = advanceIfPositive(childrenTop, startMargin, firstInLine);
        View sel = fillLine(!host.stackFromBottom ? firstInLine : lastInLine, top, true);
        host.firstPosition = firstInLine;
        View referenceView = this.referenceView;

        if (referenceView != null) {
            if (!host.stackFromBottom) {
                fillForward(firstInLine + maxRows, getChildBottom(referenceView) + itemSpacing);
                // Runs before filling backward so that the upper lines are placed after the gap is
                // closed, not pushed out of alignment.
                correctBottomGap(childrenBottom);
                fillBackward(firstInLine - maxRows, getChildTop(referenceView) - itemSpacing);
            } else {
                // adjust bottom
                shiftChildren(clampOffset(childrenBottom,
                        startMargin, maxRows, firstInLine, host.itemCount) - referenceView.getBottom());
                fillBackward(firstInLine - 1, referenceView.getTop() - itemSpacing);
                // Stacking from the bottom, the line is first aligned to the bottom edge, then any
                // gap above item 0 is closed before lines are added below.
                correctTopGap(childrenTop);
                fillForward(lastInLine + maxRows, referenceView.getBottom() + itemSpacing);
            }
        } else {
            throw new IllegalArgumentException("referenceView is null, please check the child has made in makeRowColumn()");
        }
        return sel;
    }

    /**
     * Shifts the child views so that the first child is not placed below the
     * given top when the first position is shown.
     *
     * @param correctTop The correct top of the first child.
     */
    private void correctTopGap(int correctTop) {

        // Only correct if the first item is the first child
        if (host.firstPosition == 0) {
            // Only reached when firstPosition is 0, so child 0 is item 0.
            View firstChild = host.getChildAt(0);
            int currentTop = firstChild.getTop();
            int topOffset = correctTop - currentTop;
            // Only shifts upward: a negative offset means the first child sits below correctTop.
            if (topOffset < 0) {
                // shift child if firstChild has any offset
                shiftChildren(topOffset);
            }
        }
    }

    /**
     * Shifts the child views so that the last child is not placed above the
     * given bottom when the last item is shown.
     *
     * @param correctBottom The correct bottom of the last child.
     */
    private void correctBottomGap(int correctBottom) {
        // Only correct if the last item is the last child
        final int childCount = host.getChildCount();
        // True only when the last attached child is the last adapter item.
        if (host.firstPosition + childCount == host.itemCount) {
            View lastChild = host.getChildAt(childCount - 1);
            int currentBottom = lastChild.getBottom();
            int bottomOffset = correctBottom - currentBottom;
            // Only shifts downward, closing a gap left above correctBottom.
            if (bottomOffset > 0) {
                // shift child if lastChild has any offset
                shiftChildren(bottomOffset);
            }
        }
    }

    /**
     * Fills a table around a specified anchor position.
     *
     * @param anchorPosition The position whose line is placed at childrenTop.
     * @param childrenTop The vertical coordinate of the anchor line.
     * @return The selected view, if it was laid out.
     */
    protected View fillAroundAnchor(int anchorPosition, int childrenTop) {
        final int rowSpan = spanCount;

        int firstRow;
        int lastRow = -1;

        if (!host.stackFromBottom) {
            firstRow = anchorPosition - anchorPosition % rowSpan;
        } else {
            int invertIndex = host.itemCount - 1 - anchorPosition;
            lastRow = host.itemCount - 1 - (invertIndex - invertIndex % rowSpan);
            firstRow = Math.max(0, lastRow - rowSpan + 1);
        }

        View sel = fillLine(!host.stackFromBottom ? firstRow : lastRow, childrenTop, true);
        host.firstPosition = firstRow;
        View referenceView = this.referenceView;

        int itemSpacing = getItemSpacing();
        View above = null;
        View below = null;

        if (!host.stackFromBottom) {
            above = fillBackward(firstRow - rowSpan, getChildTop(referenceView) - itemSpacing);
            below = fillForward(firstRow + rowSpan, getChildBottom(referenceView) + itemSpacing);
        } else {
            below = fillForward(lastRow + rowSpan, getChildBottom(referenceView) + itemSpacing);
            above = fillBackward(firstRow - 1, getChildTop(referenceView) - itemSpacing);
        }

        // Prefers the selection in the anchor line, then one found above, then one found below.
        return sel != null ? sel : above != null ? above : below;
    }

    /**
     * Fills a table around the current selection after it moved by delta.
     *
     * @param delta The distance the selected position moved.
     * @param childrenTop the top of the layout area
     * @param childrenBottom the bottom of the layout area
     *
     * @return The view that is currently selected, if it happens to be in the
     *         range that we draw.
     */
    protected View fillAroundPosition(int delta, int childrenTop, int childrenBottom) {
        final int startMargin = getStartMargin();
        final int selectedPosition = host.selectedPosition;
        final int rowSpan = spanCount;
        final int itemSpacing = getItemSpacing();
        int lastInLine = -1;

        int oldFirstInLine;
        int firstInLine;

        if (!host.stackFromBottom) {
            // Line start before the move: selection 10, delta 3, spanCount 4 gives old position 7
            // and old line start 4.
            oldFirstInLine = selectedPosition - delta - (selectedPosition - delta) % rowSpan;
            firstInLine = selectedPosition - selectedPosition % rowSpan;
        } else {
            int invertIndex = host.itemCount - 1 - selectedPosition;
            lastInLine = host.itemCount - 1 - (invertIndex - invertIndex % rowSpan);
            firstInLine = Math.max(0, lastInLine - rowSpan + 1);
            int oldInvertIndex = host.itemCount - 1 - (selectedPosition - delta);
            oldFirstInLine = Math.max(0,
                    host.itemCount - 1 - (oldInvertIndex - oldInvertIndex % rowSpan) - rowSpan + 1);
        }
        // Positive means the selection moved to a later line, negative to an earlier one, zero
        // means it stayed in the same line.
        int rowDelta = firstInLine - oldFirstInLine;
        int topEdge = advanceIfPositive(childrenTop, startMargin, firstInLine);
        int bottomEdge = clampOffset(childrenBottom, startMargin, rowSpan, firstInLine, host.itemCount);
        host.firstPosition = firstInLine;

        final View sel;
        View referenceView;
        if (rowDelta > 0) {
            // The new line goes just below the previous anchor line; without an anchor it starts
            // from 0.
            int oldBottom = anchorView == null ? 0 : getChildBottom(anchorView);
            sel = fillLine(host.stackFromBottom ? lastInLine : firstInLine,
                    oldBottom + itemSpacing, true);
            referenceView = this.referenceView;
            adjustBottomEdge(referenceView, topEdge, bottomEdge);
        } else if (rowDelta < 0) {
            int oldTop = anchorView == null ? 0 : getChildTop(anchorView);
            sel = fillLine(host.stackFromBottom ? lastInLine : firstInLine,
                    oldTop - itemSpacing, false);
            referenceView = this.referenceView;
            adjustTopEdge(referenceView, topEdge, bottomEdge);
        } else {
            int oldTop = anchorView != null ? getChildTop(anchorView) : 0;
            sel = fillLine(host.stackFromBottom ? lastInLine : firstInLine,
                    oldTop, true);
            referenceView = this.referenceView;
        }
        if (!host.stackFromBottom) {
            fillBackward(firstInLine - rowSpan, getChildTop(referenceView) - itemSpacing);
            fillForward(firstInLine + rowSpan, getChildBottom(referenceView) + itemSpacing);
        } else {
            fillForward(lastInLine + rowSpan,  getChildBottom(referenceView) + itemSpacing);
            fillBackward(firstInLine - 1, getChildTop(referenceView) - itemSpacing);
        }

        return sel;
    }

    /**
     * Fills table from a given position and make it align center.
     *
     * @param position The position to put in the center of the table view.
     * @param childrenTop The top of the layout area.
     * @param childrenBottom The bottom of the layout area.
     * @param childSize The size of the centered line.
     * @param childPercent The percentage of childSize used when centering by percent.
     */
    protected View fillCentered(int position, int childrenTop, int childrenBottom, int childSize, int childPercent) {
        final int rowSpan = spanCount;
        final int itemSpacing = getItemSpacing();
        int firstRow;
        int lastRow = -1;
        if (!host.stackFromBottom) {
            firstRow = position - position % rowSpan;
        } else {
            int invertIndex = host.itemCount - 1 - position;
            lastRow = host.itemCount - 1 - (invertIndex - invertIndex % rowSpan);
            firstRow = Math.max(0, lastRow - rowSpan + 1);
        }

        int childTop;
        if (host.centerByPercent) {
            // areaSize * 50 / 100 is half the area; childSize * childPercent / 100 is the part of
            // the line kept above that midpoint. With areaSize 800, childSize 200 and 50%,
            // childTop is 300.
            childTop = (host.areaSize * 50 - childSize * childPercent) / 100;
        } else {
            childTop = (childrenBottom - childrenTop - childSize) / 2;
        }

        host.firstPosition = firstRow;
        View sel = fillLine(!host.stackFromBottom ? firstRow : lastRow, childTop, true);
        View referenceView = this.referenceView;
        if (!host.stackFromBottom) {
            fillBackward(firstRow - rowSpan, getChildTop(referenceView) - itemSpacing);
            fillForward(firstRow + rowSpan, getChildBottom(referenceView) + itemSpacing);
        } else {
            fillForward(lastRow + rowSpan, getChildBottom(referenceView) + itemSpacing);
            fillBackward(firstRow - 1, getChildTop(referenceView) - itemSpacing);
        }
        host.onChildLaidOut(referenceView);
        return sel;
    }

    /**
     * Fills the view below fillFromTopLeft position
     *
     * @param childrenLeft The offset of the first item from the top of the
     *            view.
     * @return The view that is currently selected, if it happens to be in the
     *         range that we draw.
     */
    protected View fillFromPosition(int childrenLeft) {
        // firstPosition is clamped to the selection and to the last item, never below 0, then
        // rounded down to a line start; with spanCount 3 and firstPosition 7 it becomes 6.
        host.firstPosition = Math.min(host.firstPosition, host.selectedPosition);
        host.firstPosition = Math.min(host.firstPosition, host.itemCount - 1);
        if (host.firstPosition < 0) {
            host.firstPosition = 0;
        }
        host.firstPosition -= host.firstPosition % spanCount;
        return fillForward(host.firstPosition , childrenLeft);
    }

    /**
     * Fills the table upwards from the line of the given position.
     *
     * @param selectedPosition The position to fill from, at least the selected position
     * @param childrenBottom The bottom edge of that line
     */
    protected View fillFromLast(int selectedPosition, int childrenBottom) {
        final int rowSpan = spanCount;
        int bottom = Math.min(Math.max(selectedPosition, host.selectedPosition),
                host.itemCount - 1);

        // Flipped, rounded to a line and flipped back, so stack-from-bottom lines end at the last
        // item; with 10 items, spanCount 3 and bottom 5 the line ends at 6.
        bottom = host.itemCount - 1 - bottom;
        int lastRow = host.itemCount - 1 - (bottom - bottom % rowSpan);
        return fillBackward(lastRow, childrenBottom);
    }

    /**
     * Fills more lines after the last child or before the first child.
     *
     * @param bottom true to fill after the last child
     */
    protected void fillMore(boolean bottom) {
        int maxRows = spanCount;
        final int spacing = getItemSpacing();
        final int childCount = host.getChildCount();
        if (bottom) {
            final int childrenLeft = childCount > 0 ?
                    spacing + getChildBottom(host.getChildAt(childCount - 1)) : getRectLeft(host.padding);
            // Next position after the attached children.
            int index = childCount + host.firstPosition;
            if (host.stackFromBottom) {
                // Stacking from the bottom, fillForward takes the last item of the line, so index
                // is moved ahead by spanCount - 1.
                maxRows--;
                index += maxRows;
            }
            fillForward(index, childrenLeft);
        } else {
            final int childrenTop = childCount > 0 ?
                    getChildTop(host.getChildAt(0)) - spacing : getChildRight(host) - getRectRight(host.padding);
            int index = host.firstPosition;
            if (!host.stackFromBottom) {
                index -= maxRows;
            } else {
                // Stacking from the bottom, fillBackward takes a line's last item, which sits just
                // before firstPosition.
                index--;
            }
            fillBackward(index, childrenTop);
        }
    }

    /** Returns metric information for child */
    public abstract ChildMetrics getChildMetrics(int measureSpecWidth, int measureSpecHeight);

    /** Measure height of first child for table view height */
    protected void measureChildren(int measureSpecWidth, int measureSpecHeight) {
        final ChildMetrics metrics = getChildMetrics(measureSpecWidth, measureSpecHeight);
        final int top = getRectTop(host.padding);
        final int bottom = getRectBottom(host.padding);
        final int left = getRectLeft(host.padding);
        final int right = getRectRight(host.padding);

        // For view type 0 the start size is the column width plus both paddings plus the list
        // padding; without a column width only the paddings and list padding count.
        if (metrics.viewType == 0)  {
            if (columnWidth > 0) {
                metrics.start = columnWidth + top + bottom;
            } else {
                metrics.start = top + bottom;
            }
            metrics.start += getListPadding();
        }

        // compute span count and column width before measuring
        computeSpacing(metrics.start - top - bottom);
        host.itemCount = host.adapter == null ? 0 : host.adapter.getCount();
        int itemCount = host.itemCount;
        int itemHeight;

        if (itemCount > 0) {
            // Only item 0 is measured; every line is assumed to share its height.
            View child = host.obtainView(0);
            int childType = host.adapter.getItemViewType(0);

            AbstractTableView.ItemSize lp = (AbstractTableView.ItemSize) child.getLayoutParams();
            if (lp == null) {
                lp = createLayoutParams();
                child.setLayoutParams(lp);
            }
            lp.viewType = childType;
            int childWidthSpec = ViewGroup.getChildMeasureSpec(metrics.measureSpec, top + bottom, getLayoutParamsWidth(lp));
            int lpHeight = getLayoutParamsHeight(lp);
            int childHeightSpec;
            if (lpHeight > 0) {
                childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            setChildTop(child, childWidthSpec, childHeightSpec);
            itemHeight = getChildHeight(child);
            if (host.recycler.isRecyclable(childType)) {
                // The measured child goes back to the scrap heap when its type is recyclable, so
                // it can be reused for item 0 at layout.
                host.recycler.addScrapView(child);
            }
        } else {
            itemHeight = 0;
        }

        if (metrics.size == 0) {
            metrics.size = left + right + itemHeight + getStartMargin() * 2;
        }
        // MIN_VALUE marks an end that wraps its content. The end becomes the total height of all
        // lines, capped at the given end. With 7 items, 3 per line, height 100 and spacing 10 it
        // is the paddings plus 320.
        if (metrics.size == Integer.MIN_VALUE) {
            // limit the end to the total height of all lines
            int curCols = spanCount;
            int forecastEnd = (left + right);
            for (int i = 0; i < itemCount; i += curCols) {
                forecastEnd += itemHeight;
                if (i + curCols < itemCount) {
                    forecastEnd += getItemSpacing();
                }
                if (forecastEnd >= metrics.end) {
                    forecastEnd = metrics.end;
                    break;
                }
            }
            metrics.end = forecastEnd;
        }


        setBounds(metrics.start, metrics.end);
        host.measureSpecWidth = metrics.measureSpec;
    }

    public static class ChildMetrics {
        protected int viewType;
        protected int measureSpec;

        /** When zero, will measure child item to it's item height.
         * */
        protected int size;

        protected int start;
        protected int end;
        protected int spare;
    }

    protected void setSpanCount(int count) {
        spanCount = count;
    }

    public abstract void setColumnWidth(int width);

    /**
     * Computes appropriate values for span, spacing and column width
     * @param measureWidth available width
     */
    private void computeSpacing(int measureWidth) {
        int columnWidth = getColumnWidth();
        int mode = host.spacingMode;
        int spacing = host.fixedSpacing;
        if (host.requestedSpanCount == -1) {
            // non-static span count
            if (spacing > 0) {
                // Number of columns that fit: with width 1000, column 20 and spacing 180,
                // spanCount is (1000 + 20) / 200 = 5.
                spanCount = (measureWidth + columnWidth) / (spacing + columnWidth);
            } else {
                spanCount = 2;
            }
        } else {
            spanCount = host.requestedSpanCount;
        }
        // At least one column, so the modulo and division by spanCount elsewhere never see zero.
        if (spanCount <= 0) {
            spanCount = 1;
        }
        switch (mode) {
        case 0:
            // In these modes this.columnWidth holds host.fixedSpacing, and the setter gets the
            // gap; the two roles are swapped against the names.
            this.columnWidth = spacing;
            setColumnWidth(columnWidth);
            break;

        default:
            // Space left after all columns and gaps; with 1000 wide, 5 columns of 180 and gaps of
            // 20, padding is 20.
            int padding = measureWidth - spanCount * spacing - (spanCount - 1) * columnWidth;
            switch(mode) {
            case 1:
                this.columnWidth = spacing;

                // spread the unused padding over the gaps between columns
                int item = Math.max(1, spanCount - 1);
                setColumnWidth(columnWidth + padding / item);
                break;

            case 2:
                // spread the unused padding over the columns
                this.columnWidth = padding / spanCount + spacing;
                setColumnWidth(columnWidth);
                break;

            default:
                break;
            }
            break;
        }
    }

    /** Attaches, measures and positions a child of a line.
    */
    protected void layoutChild(View child, int position, int childrenTop,
            boolean flowDown, int childrenLeft, boolean selected, boolean recycled, int index) {
        boolean isSelected = selected && host.shouldShowSelection();
        boolean updateChildSelected = isSelected != child.isSelected();
        // A recycled child that keeps its selection state and asks for no layout is only moved,
        // not measured again.
        boolean needToMeasure = !recycled || updateChildSelected || child.isLayoutRequested();

        AbstractTableView.ItemSize lp = (AbstractTableView.ItemSize) child.getLayoutParams();
        if (lp == null) {
            lp = createLayoutParams();
        }
        lp.viewType = host.adapter.getItemViewType(position);

        if (recycled) {
            host.attachChild(child, index, lp);
        } else {
            host.attachChild(child, index, lp, true);
        }
        if (updateChildSelected) {
            child.setSelected(isSelected);
            if (isSelected) {
                // Focus is requested only when the child becomes selected and selection is shown.
                host.requestFocus();
            }
        }

        if (needToMeasure) {
            int childHeightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0,
                    getLayoutParamsHeight(lp));

            int childWidthSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec
                    .makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY), 0,
                    getLayoutParamsWidth(lp));
            setChildTop(child, childWidthSpec, childHeightSpec);
        } else {
            host.cleanupLayoutState(child);
        }

        int w = getChildWidth(child);
        int h = 0;
        if(host == null) {
            h = getChildHeight(child);
        } else {
            h = host.getTableChildHeight();
        }

        if (!flowDown) {
            // Flowing up, childrenTop is the bottom of the line, so the child's top is one child
            // height above it.
            childrenTop -= h;
        }

        switch (getGravity()) {
        case Gravity.CENTER_HORIZONTAL:
            childrenLeft += (columnWidth - w) / 2;
            break;
        case Gravity.LEFT:
            break;
        case Gravity.RIGHT:
            childrenLeft = columnWidth + childrenLeft - w;
            break;
        default:
            break;
        }

        if (needToMeasure) {
            layoutChildRect(child, childrenLeft, childrenTop, childrenLeft + w, childrenTop + h);
        } else {
            // A child that was not measured again is shifted by the difference from its current
            // position.
            offsetChildLeft(child, childrenLeft - getChildLeft(child));
            setChildBottom(child, childrenTop - getChildTop(child));
        }
        if(host != null && host.drawingCache) {
            child.setDrawingCacheEnabled(true);
        }
    }

    /** Set the bounds for layout this view.
    */
    public abstract void layoutChildRect(View child, int left, int top, int right, int bottom);

    /** Sets the table view wrap around purposed.
        If this setting turn on and table view scrolled to last, it can
        auto-scrolled to the first items.
        */
    public void setWrapAround(boolean enable) {

        wrapAround = enable;
    }

    /** Set table view by indexed instead of list view.
    */
    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    /** Sets indices bar by interval, ranged from 5 to 30.
    */
    public boolean setIndexInterval(int interval) {
        boolean result = true;
        indices = null;
        indexed = false;
        // Intervals outside 5..30 are rejected and leave the table unindexed.
        if (interval < 5 || interval > 30) {
             result = false;
        }
        if (result) {
            // One index per full interval. With 23 items and interval 5 the indices are 4, 9, 14,
            // 19.
            int count = (host.getCount()) / interval;
            if (count < 1) { // items is too small or interval is too big
                result = false;
            } else {
                indices = new int[count];
                int fill = interval - 1;
                int index = 0;
                while (fill < host.getCount()) {
                    indices[index] = fill;
                    fill += interval;
                    index += 1;
                }
                indexed = true;
            }
        }
        return result;
    }

    /** Sets indices bar by exist array.
    */
    public boolean setIndices(int[] indices) {
        boolean result = true;
        this.indices = null;
        indexed = false;
        // A null or empty array is rejected and leaves the table unindexed; a valid array is kept
        // as given.
        if (indices != null && indices.length > 0) {
            this.indices = indices;
            indexed = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * set position pending state
     *
     * @param position The item index to rebuild.
     */
    public void setPendingIndex(int position) {
        pendingIndex = position;
        hasPendingIndex = true;
    }

}
