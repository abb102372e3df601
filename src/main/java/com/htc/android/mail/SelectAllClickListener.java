/*
 * Click listener that calls the fragment's onPause3 on every click.
 */
package com.htc.android.mail;

import android.view.View;

class SelectAllClickListener implements View.OnClickListener {
    final MailListFragment owner;
    SelectAllClickListener(MailListFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View v) {
        owner.onPause3();
    }

};
