/*
 * On click, empties the fragment's current folder and then refreshes the mailbox with true, in
 * that order.
 */
package com.htc.android.mail;

import android.view.View;

class RefreshClickListener2 implements android.view.View.OnClickListener {
    final MailListFragment.ListState host;

    RefreshClickListener2(MailListFragment.ListState liststate) {
        host = liststate;
    }

    public void onClick(View view) {
        host.fragment.emptyFolder();
        host.fragment.refreshMailbox(true);
    }
}
