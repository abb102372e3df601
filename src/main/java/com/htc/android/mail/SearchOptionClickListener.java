/*
 * Confirms a choice in the search-in dialog. It persists the adapter's selected flags for the
 * current account and protocol, applies them as the active search filter, and asks
 * RequestController to refresh everything.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class SearchOptionClickListener implements DialogInterface.OnClickListener {
	    final MainDialogFactory outer;

    SearchOptionClickListener(MainDialogFactory mainDialogFactory) {
        this.outer = mainDialogFactory;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing emptyFlag stops customizeDialog from resetting the options to defaults the next
        // time they are shown.
        outer.outer.emptyFlag = false;
        outer.outer.saveSearchFilter(outer.outer.appContext, outer.outer.accountId, outer.outer.account.getProtocol(),
                outer.outer.tabHelper.getSelectedFlags());
        outer.outer.setSearchFilter(outer.outer.tabHelper.getSelectedFlags());
        RequestController.getInstance(outer.outer.appContext).refreshAll();
    }

}
