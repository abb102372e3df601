/*
 * Dialog confirm handler that stores the filter flags chosen in the search dialog on the helper
 * and rebuilds the query selection from them. It then either re-runs the current query or starts a
 * new counted one.
 */
package com.htc.android.mail.search;

import android.content.DialogInterface;

import com.htc.android.mail.DeviceUtils;

class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final SearchDialogCreator outer;
    ConfirmClickListener (SearchDialogCreator outer)
    {
        this.outer = outer;
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        outer.owner.settings = outer.owner.searchFilter.getSelectedFlags ();
        // This flag is cleared before the selection is built because buildSearchSelection also
        // receives it.
        outer.owner.directlyFromContextMenu = false;
        outer.owner.selection = DeviceUtils.buildSearchSelection (
            outer.owner.activity,
            outer.owner.settings,
            outer.owner.account.getAccountId (),
            outer.owner.mailbox.getType (),
            outer.owner.directlyFromContextMenu,
            outer.owner.searchKey,
            null,
            outer.owner.account.getEmailAddress (),
            true);

        if (outer.owner.searching) {
            outer.owner.performQuery ();
        } else {
            outer.owner.startQueryWithCount (outer.owner.remain);
		}
    }
}
