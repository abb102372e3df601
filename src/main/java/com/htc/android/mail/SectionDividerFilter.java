/*
 * Marks the divider rows in the drawer list, whose first positions belong to accounts; where the
 * dividers fall depends on the account count from the activity.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.ItemViewTypeProvider;

class SectionDividerFilter implements ItemViewTypeProvider {
	    final MultipleActivitiesMain outer;

    SectionDividerFilter(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public int getItemViewType(int position) {
        int mOtherItem = 1;
        int mMailboxStartPos = outer.getAccountCount();
        // With one account, positions 0 and 1 are dividers; with three accounts, positions 3 and 4
        // are (3 + mOtherItem = 4). Every other position is a normal item.
        if (mMailboxStartPos == 1) {
            if ((position == mMailboxStartPos -1) || (position == mMailboxStartPos))
                return 0; // divider
        } else {
            if ((position == mMailboxStartPos) || (position == mMailboxStartPos + mOtherItem))
                return 0; // divider
        }
        return 1; // normal item
    }
}
