/*
 * Click listener whose handler only writes a debug log entry, and only when the fragment's DEBUG
 * flag is on.
 */
package com.htc.android.mail;

import android.view.View;

class ArchiveClickListener implements View.OnClickListener {
    final MailListFragment owner;
    ArchiveClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "doArchive>");
    }
};
