/*
 * Runnable that removes a batch of messages from the fragment's list and then posts message 2056
 * to the list handler. It returns at once when the fragment is null or its activity is finishing.
 * With no listState it skips the removal but still posts the message.
 */
package com.htc.android.mail;

import android.widget.ListView;

import com.htc.lib1.popup.widget.HtcExpandableListView;

import java.util.ArrayList;

class RefreshMessagesTask implements Runnable{
	
	MailListFragment.MailListHandler owner2 = null;
	MailListFragment owner = null;
	private ArrayList messages = null;
	
	RefreshMessagesTask(MailListFragment.MailListHandler h,MailListFragment m, ArrayList msgs){
		owner2 = h;
		owner = m;
		messages = msgs;
	}
	
	@Override
	public void run(){
		if (owner == null || owner.isActivityFinishing2()) {
		      if(MailListFragment.DEBUG) Logger.debug("MailList","(target == null || target.isActivityFinishing()) return>");
		      return;
		}
		
		if (owner.listState != null) {
			for (MailMessage message : (ArrayList<MailMessage>)messages) {          		
	          owner2.removeMessageFromList(message);
	        }
			
			ListView lv = owner.getListView();
			// Groups are refreshed only in threaded view, and only when the list is an expandable
			// list that already has an adapter.
			if(DebugFlags.threadedView && lv != null && (lv instanceof HtcExpandableListView) && ((HtcExpandableListView)lv).getExpandableListAdapter() != null)
				owner.listState.refreshGroups();
		}
		
	    owner2.obtainMessage(2056).sendToTarget();
	}

}
