/*
 * Click listener whose onClick only logs a debug line when DEBUG is on and otherwise has no
 * effect.
 */
package com.htc.android.mail;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final MailListFragment owner;
    NoOpClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "doNothing>");
    }
};
