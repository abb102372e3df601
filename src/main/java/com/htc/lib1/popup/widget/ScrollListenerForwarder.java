/*
 * Relays list scroll callbacks to the host's optional scroll listener. It first records each new
 * scroll state on the host, so the host can read it later.
 */
package com.htc.lib1.popup.widget;

import android.widget.AbsListView;

class ScrollListenerForwarder implements AbsListView.OnScrollListener {
    final ListHost holder;

    ScrollListenerForwarder(ListHost holder) {
        this.holder = holder;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.holder.scrollListener != null) {
            this.holder.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The state is stored even when no listener is set.
        this.holder.scrollState = scrollState;
        if (this.holder.scrollListener != null) {
            this.holder.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
