package com.htc.android.mail;

import android.view.View;

class FilterClickListener implements View.OnClickListener {
    final MailListFragment owner;
    FilterClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "doFilter>");
        // Opens the filter dialog; the click has no other effect.
        owner.showFilterDialog();
    }
};
