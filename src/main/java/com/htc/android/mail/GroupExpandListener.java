/*
 * Keeps one group expanded at a time in the grouped mail list. When a group opens, the previously
 * stored searchText and selectedMailId pair is passed to getAdjustedGroupPositionByAccount to find
 * the earlier group's position. Then the new group's _group and _account values replace that pair.
 * The position found is collapsed unless it is the new group, and currentTab records the new
 * group.
 */
package com.htc.android.mail;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.database.GroupCursor2;
import com.htc.lib1.popup.widget.HtcExpandableListView;

class GroupExpandListener implements ExpandableListView.OnGroupExpandListener{

	final HtcExpandableListView listView;
	final ExpandableMailListHelper owner;
	
	GroupExpandListener(ExpandableMailListHelper owner, HtcExpandableListView listView) {
		this.owner = owner;
		this.listView = listView;
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		if (listView != null) {
			ExpandableListAdapter elaCacheValue = listView
					.getExpandableListAdapter();
			if (elaCacheValue != null) {
				GroupCursor itemListItemViewPosition = (GroupCursor) elaCacheValue
						.getGroup(groupPosition);
				if (itemListItemViewPosition != null) {
					// The adapter's group cursor is shared, so its position is saved here and
					// restored after the reads.
					int selectedPos = itemListItemViewPosition.getPosition();
					int positionCollapse = -1;

					if (itemListItemViewPosition.moveToPosition(groupPosition)) {
						// On the first expansion nothing is stored yet, so positionCollapse stays
						// -1.
						if (owner.owner.searchText != null) {
							positionCollapse = ((GroupCursor2) itemListItemViewPosition)
									.getAdjustedGroupPositionByAccount(
											owner.owner.selectedMailId,
											owner.owner.searchText);
						}
						owner.owner.searchText = itemListItemViewPosition
								.getString(itemListItemViewPosition
										.getColumnIndexOrThrow("_group"));
						owner.owner.selectedMailId = itemListItemViewPosition
								.getLong(itemListItemViewPosition
										.getColumnIndexOrThrow("_account"));
						itemListItemViewPosition.moveToPosition(selectedPos);

						if (MailListFragment.DEBUG)
							Logger.debug(
									"MailList",
									"onGroupExpand>" + groupPosition + ", "
											+ positionCollapse);

						owner.owner.currentTab = groupPosition; 
						if (positionCollapse != groupPosition) {
							listView.collapseGroup(positionCollapse);
						}
					}
				}
			}
		}
	}

}
