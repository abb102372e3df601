/*
 * Pull-to-refresh callback that feeds pull progress and refresh phases into the fragment's
 * filterBar, showing the search header during a pull while searching. a() sets state 1 and c()
 * calls refreshCurrentFolder. d() sets state 2 when the bar is ready to refresh, otherwise state
 * 3.
 */
package com.htc.android.mail;

class PullRefreshCallback implements com.htc.lib1.cc.widget.ce {
    final MailListFragment owner;
    PullRefreshCallback(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void a(int operation, int availableSize) {
        owner.filterBar.updatePullProgress(operation, availableSize);
        if (owner.isSearching) {
            owner.showSearchHeader();
        }
    }

    @Override
    public void a() {
        owner.filterBar.setRefreshState(1);
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
        owner.refreshCurrentFolder();
    }

    @Override
    public void d()
    {
        if (owner.filterBar.isReadyToRefresh()) {
            owner.filterBar.setRefreshState(2);
        } else {
            owner.filterBar.setRefreshState(3);
        }
    }
};
