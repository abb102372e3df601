// Stand-in for the device maker's older list separation tag (com.htc.widget.HtcListItemSeparableType): a row tag saying
// whether the row is a title row and whether a divider goes under it.
package com.htc.widget;

public class HtcListItemSeparableType implements HtcListItemSeparable {

    private final boolean title;
    private final boolean divider;

    public HtcListItemSeparableType(boolean title, boolean divider) {
        this.title = title;
        this.divider = divider;
    }

    /** A separator goes under a title row, and under any row that asks for a divider. */
    @Override
    public boolean shouldSeparate(Object nextItem) {
        return title || divider;
    }
}
