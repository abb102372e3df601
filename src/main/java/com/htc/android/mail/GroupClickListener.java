/*
 * Routes a tap on a group row to the fragment's mail-item click handler with the group position
 * and row id.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.ExpandableListView;

class GroupClickListener implements ExpandableListView.OnGroupClickListener{
	
	final ExpandableMailListHelper owner;
	
	GroupClickListener(ExpandableMailListHelper owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView l, View v, int pos, long id) {
		if (MailListFragment.DEBUG)
			Logger.debug("MailList", "onGroupClick>" + pos + "," + id);
		owner.owner.onMailItemClick(pos, id,owner.owner.listState);
		// Returning true stops the list from toggling the group itself.
		return true;
	}

}
