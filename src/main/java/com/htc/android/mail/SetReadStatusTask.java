/*
 * Runnable that applies a read or unread result for a batch of messages to the fragment's list
 * state, then posts message 2016 to the list handler. Each message id is marked with readStatus in
 * the READ set of both prePendingChanges and pendingChanges, where those exist. For tab type 4,
 * the read sequence also gains or drops a timestamp. A grouped list has its group cursor updated
 * from the pending READ set. With no listState it returns before posting anything.
 */
package com.htc.android.mail;

import com.htc.android.mail.database.GroupCursor2;

import java.util.ArrayList;

class SetReadStatusTask implements Runnable{
	
	MailListFragment.MailListHandler owner2 = null;
	MailListFragment owner = null;
	ArrayList messages = null;
	Integer readStatus = -1;
	
	SetReadStatusTask(MailListFragment.MailListHandler h,MailListFragment fragment,ArrayList m,Integer r){
		owner2 = h;
		owner = fragment;
		messages = m;
		readStatus = r;
	}
	
	@Override
	public void run(){
		if(null==owner.listState){
			if (DebugFlags.debugLog)Logger.debug("MailList","onSetReadStatusComplete==>>: target.mTabInfo is null");
			return;
		}
		for (MailMessage message : (ArrayList<MailMessage>)messages) {
	    	
			MailServiceBase.PendingChanges pendingChanges = owner.listState.prePendingChanges;
			if( pendingChanges != null ){
				MailServiceBase.PendingIdSet pendingState = pendingChanges.getState("READ");
				if (pendingState != null){
				    if (DebugFlags.debugLog) Logger.info("MailList","Pre, msgId("+ message.id +"), readStatus("+ readStatus.intValue() +")" );
					pendingState.markPending(message.id, readStatus.intValue());	
				}
			}
			
			pendingChanges = owner.listState.pendingChanges;
			if( pendingChanges != null ){
				MailServiceBase.PendingIdSet pendingState = pendingChanges.getState("READ");
				if (pendingState != null){
				    if (DebugFlags.debugLog) Logger.info("MailList","msgId("+ message.id +"), readStatus("+ readStatus.intValue() +")" );
					pendingState.markPending(message.id, readStatus.intValue());	
				}
			}
	    }
		
		for (MailMessage message : (ArrayList<MailMessage>)messages) {
			// refresh groupbox status
			if (owner.listState.tabType == 4) {
				
				// Only 1 adds and 0 removes a timestamp; any other readStatus, such as the field's
				// default -1, leaves the sequence unchanged.
				switch (readStatus) {
				case 0:
					owner.listState.readSequence.removeTimestamp(message.id);
					break;
				case 1:
					owner.listState.readSequence.addTimestamp(message.id);
					break;
				default:
				}
			}
		}

		if (owner.listState.isGrouped) 
		{
			GroupCursor2 cursor = MailListFragment.getGroupCursor(owner.listState);
			if (cursor != null) {
				if(owner.listState.pendingChanges != null){
					MailServiceBase.PendingIdSet pendingIdSet = owner.listState.pendingChanges.getState("READ");				
					if(DebugFlags.debugLog) Logger.info("MailList","Update readStatus into Group Cursor.");
					cursor.updateReadStatus(pendingIdSet);
				}
			}
		}
		
		owner2.obtainMessage(2016).sendToTarget();
	
	}
}
