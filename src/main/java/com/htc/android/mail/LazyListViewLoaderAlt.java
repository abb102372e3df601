package com.htc.android.mail;

import android.widget.ListView;

class LazyListViewLoaderAlt extends MailListFragment.ListState {
    final MailListFragment owner;
    LazyListViewLoaderAlt(MailListFragment fragment) {
        fragment.super();
        owner = fragment;
    }
    @Override
    public ListView getListView() {
        // The list view is built and given its header once, on first access; later calls return
        // the cached view.
        if (listView == null) {
            super.getListView();
            super.addHeaderView();
        }
        return listView;
    }
};
