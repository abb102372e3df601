/*
 * Runnable that applies a star change for one message to the fragment's list state, then posts
 * message 2017 to the list handler. The message id is marked with starStatus in the FLAG set of
 * both prePendingChanges and pendingChanges, where those exist. Only an unstar (0) on tab type 2
 * also takes the message out of the shown list. The non-threaded path excludes it from an
 * ExcludingCursor. The threaded path deletes it from a GroupCursor2, notifies the group adapter
 * and refreshes groups. With no listState nothing is posted.
 */
package com.htc.android.mail;

import com.htc.android.mail.database.ExcludingCursor;
import com.htc.android.mail.database.GroupCursor2;
import com.htc.lib1.popup.widget.HtcExpandableListView;

class SetStarStatusTask implements Runnable{
	
	MailListFragment.MailListHandler owner2 = null;
	MailListFragment owner = null;
	MailMessage message = null;
	Integer starStatus = -1;
	
	SetStarStatusTask(MailListFragment.MailListHandler h,MailListFragment fragment,MailMessage m,Integer s){
		owner2 = h;
		owner = fragment;
		message = m;
		starStatus = s;
	}
	
	@Override
	public void run(){
			if(null==owner.listState){
				if (DebugFlags.debugLog) Logger.debug("MailList","onMarkStarComplete==>> : target.mTabInfo is null");
				return;
			}
			MailServiceBase.PendingChanges pendingChanges = owner.listState.prePendingChanges;
			if( pendingChanges != null ){
				MailServiceBase.PendingIdSet pendingState = pendingChanges.getState("FLAG");
				if (pendingState != null)
					pendingState.markPending(message.id, starStatus.intValue());
			}
			
			
			pendingChanges = owner.listState.pendingChanges;
			if( pendingChanges != null ){
				MailServiceBase.PendingIdSet pendingState = pendingChanges.getState("FLAG");
				if (pendingState != null)
					pendingState.markPending(message.id, starStatus.intValue());
			}
			
			// remove star mail on star list		
			switch(starStatus){
	        case 0:
	        {
	        	if(!DebugFlags.threadedView && owner.listState.tabType == 2){
		        	// groupCursor is cast to the type the view mode implies, and
		        	// removeMessageFromList runs only when that cursor exists.
		        	ExcludingCursor cursor = (ExcludingCursor)owner.listState.groupCursor;
		        	if(cursor != null){
		        		
		        		cursor.excludeMessage(message.id);
		        	    owner2.removeMessageFromList(message);
		        	}
	        	}
	        	else if(DebugFlags.threadedView && owner.listState.tabType == 2){
	        		
	        		GroupCursor2 cursor = (GroupCursor2)owner.listState.groupCursor;

		        	if(cursor != null){
		        		
		        		cursor.deleteMessage(message.id);
		        		owner2.removeMessageFromList(message);
		        		
		        		if(owner.listState.groupAdapter != null){
		  	    		  owner.listState.groupAdapter.notifyDataSetChanged(true); 		
		  	    	   }
		        		
		        		HtcExpandableListView elv = (HtcExpandableListView)owner.getListView();
		        		// Groups are refreshed only when the expandable list already has an
		        		// adapter.
		        		if (elv != null && elv.getExpandableListAdapter() != null)
		        			owner.listState.refreshGroups();
		        	}
	        	}
	        }break;
	        
	        }
		
			owner2.obtainMessage(2017).sendToTarget();
	}
}
