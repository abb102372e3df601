/*
 * Clears the fragment's record of the expanded group when that group collapses.
 */
package com.htc.android.mail;

import android.widget.ExpandableListView;

class GroupCollapseListener  implements ExpandableListView.OnGroupCollapseListener{
	
		  final ExpandableMailListHelper owner;
		  
		  GroupCollapseListener(ExpandableMailListHelper owner) {
			  this.owner = owner;
		  }

		  @Override
		  public void onGroupCollapse(int groupPosition) {
		    if (MailListFragment.DEBUG)
		      Logger.debug("MailList", "onGroupCollapse>" + groupPosition + ", "
		          + owner.owner.currentTab);
		    // Collapsing any other group leaves currentTab untouched, since it still names the
		    // open group.
		    if (owner.owner.currentTab == groupPosition) {
		      owner.owner.currentTab = -1;
		    }
		  }
		}
