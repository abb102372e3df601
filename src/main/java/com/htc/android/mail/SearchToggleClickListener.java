/*
 * Click listener that toggles the fragment between search and normal mode based on the callback's
 * current isSearchMode value. It always passes false as the second argument.
 */
package com.htc.android.mail;

import android.view.View;

class SearchToggleClickListener implements View.OnClickListener {
    final MailListFragment owner;
    SearchToggleClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        if (owner.callback.isSearchMode()) { // close search
            owner.setSearchMode(false, false);
        } else { // open search
            owner.setSearchMode(true, false);
        }
    }

};
