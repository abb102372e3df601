/*
 * Marks the fragment's selected mails as read from a batch-mode button and then hides that
 * button's background drawable.
 */
package com.htc.android.mail;

import android.view.View;

class BatchMarkReadClickListener implements View.OnClickListener {
    final MailListFragment owner;
    BatchMarkReadClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "doBatchMarkRead>");
        owner.setImpMailRead();
        view.getBackground().setVisible(false, true);
    }
};
