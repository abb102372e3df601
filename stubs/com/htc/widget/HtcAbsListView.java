// Stand-in for the device maker's older list view type (com.htc.widget.HtcAbsListView): what its scroll listener is told
// about; com.htc.widget.HtcListView is one. The listener is an android AbsListView.OnScrollListener that hands the calls on.
package com.htc.widget;

import android.widget.AbsListView;

public interface HtcAbsListView {

    /** Told when the list scrolls and when its scroll state changes. */
    interface OnScrollListener extends AbsListView.OnScrollListener {
        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollStateChanged(HtcAbsListView view, int scrollState);

        @Override
        default void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onScroll((HtcAbsListView) view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        default void onScrollStateChanged(AbsListView view, int scrollState) {
            onScrollStateChanged((HtcAbsListView) view, scrollState);
        }
    }
}
