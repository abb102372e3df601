/*
 * List state for the mail list fragment that creates its ListView on first access and adds the
 * header view at that moment.
 */
package com.htc.android.mail;

import android.widget.ListView;

class DefaultListViewLoader extends MailListFragment.ListState {
    final MailListFragment owner;
    DefaultListViewLoader(MailListFragment fragment) {
        // ListState is an inner class of MailListFragment, so the qualified super call supplies
        // the enclosing fragment instance.
        fragment.super();
        owner = fragment;
    }
    @Override
    public ListView getListView() {
        if (listView == null) {
            super.getListView();
            super.addHeaderView();
        }
        return listView;
    }
};
