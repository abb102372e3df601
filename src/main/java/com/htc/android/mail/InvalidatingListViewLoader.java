package com.htc.android.mail;

import android.widget.ListView;

class InvalidatingListViewLoader extends MailListFragment.ListState {
    final MailListFragment owner;
    InvalidatingListViewLoader(MailListFragment fragment) {
        fragment.super();
        owner = fragment;
    }
    @Override
    public ListView getListView() {
        // The header is added only when the view is first created, so it is never added twice.
        if (listView == null) {
            super.getListView();
            super.addHeaderView();
        }
        return listView;
    }
    @Override
    public void invalidateList() {
        // Before the list view exists there is nothing to redraw, so the call does nothing.
        if (listView != null)
            listView.invalidateViews();
    }
};
