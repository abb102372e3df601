/*
 * Scroll listener that records the mail list's scroll phase on the fragment. canRefresh is true
 * while the user drags or a fling runs, and false once scrolling goes idle. Each idle transition
 * delivers any message parked in handlerMessage, and profiler log lines mark the start and finish
 * of a scroll.
 */
package com.htc.android.mail;

import android.widget.AbsListView;

class ListScrollListener implements android.widget.AbsListView.OnScrollListener {
    final MailListFragment owner;
    ListScrollListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // refreshState is overwritten with the visible row count on every scroll callback.
        owner.refreshState = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        switch (scrollState) {
            case SCROLL_STATE_TOUCH_SCROLL:
                owner.canRefresh = true;
                // While in search mode with a search filter set, the search results are refreshed
                // as soon as a touch scroll begins.
                if (owner.callback.isSearchMode()
                        && owner.filterBar.searchFilter != null)
                {
                    owner.refreshSearch(owner.baseContext, false, owner.filterBar.searchFilter);
                }

                // The profiler line is logged when DEBUG is on or when a_3.a for key
                // "profiler.performance" with default 0 returns 1.
                if (MailListFragment.DEBUG || com.htc.lib2.opensense.a.a_2.a_3.a(
                        "profiler.performance", 0) == 1) {
                    Logger.info("AutoTest", "[AutoProf](2101) [FPS][MAIL][MailList][START]");
                }

                owner.hideSearchHeader();

                break;

            case SCROLL_STATE_IDLE:
                owner.canRefresh = false;

                // The parked message is sent at idle and then cleared, so it is delivered at most
                // once.
                if (owner.handlerMessage != null)
                {
                    owner.handlerMessage.sendToTarget();
                    owner.handlerMessage = null;
                }

                if (MailListFragment.DEBUG || com.htc.lib2.opensense.a.a_2.a_3.a(
                        "profiler.performance", 0) == 1) {
                    Logger.info("AutoTest", "[AutoProf](2102) [FPS][MAIL][MailList][FINISH]");
                }

                break;

            case SCROLL_STATE_FLING:
                owner.canRefresh = true;
                owner.hideSearchHeader();
                break;
        }
    }

};
