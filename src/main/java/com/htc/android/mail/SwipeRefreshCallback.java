/*
 * Swipe-to-refresh callback that feeds swipe progress and refresh phases into the fragment's
 * filterBar. a() sets state 1 and b() calls refreshCurrentFolder. c() sets state 2 when the bar is
 * ready to refresh, otherwise state 3.
 */
package com.htc.android.mail;

class SwipeRefreshCallback implements com.htc.lib1.cc.widget.cj.b_2 {
    final MailListFragment owner;
    SwipeRefreshCallback(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void a(int swipingProgress, int swipedProgress) {
        owner.filterBar.updatePullProgress(swipingProgress, swipedProgress);
    }

    @Override
    public void a() {
        owner.filterBar.setRefreshState(1);
    }

    @Override
    public void b() {
        owner.refreshCurrentFolder();
    }

    @Override
    public void c()
    {
        if (owner.filterBar.isReadyToRefresh()) {
            owner.filterBar.setRefreshState(2);
        } else {
            owner.filterBar.setRefreshState(3);
        }
    }
};
