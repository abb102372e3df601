/*
 * Click listener that passes every click on its view to the fragment's handleRefreshClick.
 */
package com.htc.android.mail;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final MailListFragment owner;
    RefreshClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        owner.handleRefreshClick();
    }
};
