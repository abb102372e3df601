/*
 * Click handler for the batch "more" button that builds the fragment's mChinaSenseMenu on the
 * first click and reuses it after that.
 */
package com.htc.android.mail;

import android.view.View;

class BatchMoreClickListener implements View.OnClickListener {
    final MailListFragment owner;
    BatchMoreClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(final View v)
    {
        if (DebugFlags.verboseCharsetLog)
            Logger.debug("MailList", "doBatchMore click>");

        // The menu is cached on the fragment, so later clicks share one instance.
        if (owner.mChinaSenseMenu == null) {
            owner.mChinaSenseMenu = owner.createChinaSenseMenu(v);
        }
        // A clicked view that differs from the one returned by m() is passed to a(). After that,
        // z() chooses whether l() or j() is called.
        if (v != owner.mChinaSenseMenu.m()) {
            owner.mChinaSenseMenu.a(v);
        }
        if (owner.mChinaSenseMenu.z()) {
            owner.mChinaSenseMenu.l();
        } else
            owner.mChinaSenseMenu.j();

    }
};
