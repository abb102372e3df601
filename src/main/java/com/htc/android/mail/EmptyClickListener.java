/*
 * Click listener tied to a mail list fragment whose onClick takes no action.
 */
package com.htc.android.mail;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final MailListFragment owner;
    EmptyClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {

    }
};
