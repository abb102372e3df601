/*
 * Handles a tap in the drawer's drop list by closing the drawer and sending the choice to
 * RequestController. The choice either selects a mailbox in the current account or switches to
 * another account.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class DropListItemClickListener implements AdapterView.OnItemClickListener {
	    final MultipleActivitiesMain outer;

    DropListItemClickListener(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Each row's tag must be a Long array with at least two entries, row type then id; a row
        // without such a tag throws here.
        Long[] tagValue = (Long[]) view.getTag();
        long rowType = tagValue[0];
        long id2 = tagValue[1];
        if (MultipleActivitiesMain.DEBUG) {
            Logger.debug(MultipleActivitiesMain.TAG, "titleBar DropList>"  + position + ", id:" + id2 + ", rowtype:" + rowType);
        }
        outer.toggleDrawer();
        // Row type 1 marks a mailbox row, so id2 is a mailbox id in the current account; any other
        // type treats id2 as an account id.
        if (rowType == 1L) {
            RequestController.getInstance(outer.appContext).selectMailbox(outer.accountId, id2);
        } else {
            // only switch when another account was picked
            if (id2 != outer.accountId)
                RequestController.getInstance(outer.appContext).switchToAccount(id2);
        }
    }
}
