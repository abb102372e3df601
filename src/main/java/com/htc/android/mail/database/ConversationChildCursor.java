/*
 * Presents one conversation's messages as a cursor over childCursor. childPositions maps each
 * visible position to a row of childCursor, and conversationData records which children of this
 * conversation have been removed. getCount subtracts the removed count, and moveToPosition clamps
 * the request to that count. onMove then shifts the request past removed entries and through
 * childPositions before moving childCursor. Closing, observer registration and listener calls do
 * nothing here, and a message deletion resets the position to -1 so the next move seeks again.
 */
package com.htc.android.mail.database;

import android.database.Cursor;
import android.database.DataSetObserver;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.MailSettings;

import java.util.ArrayList;
import java.util.Locale;

public class ConversationChildCursor extends GroupCursor implements GroupCursor2.DeleteListener {

	private Cursor childCursor;
	/**
	 * Maps a visible child index to a row in childCursor; its size still includes removed
	 * children, which is why getCount subtracts them.
	 */
	private ArrayList<Integer> childPositions;
	private GroupCursor2.RemovedGroupList conversationData;
	/**
	 * Matched against RemovedGroupRecord.groupPosition to find this conversation's removed
	 * children.
	 */
	private int conversationId;
	private boolean skipFirst = false;

	public ConversationChildCursor(Cursor childCursor, int conversationId, ArrayList<Integer> childPositions, GroupCursor2.RemovedGroupList conversationData, boolean skipFirst) {
		super(childCursor);
		this.childCursor = childCursor;
		this.childPositions = childPositions;
        this.conversationData = conversationData;
        this.conversationId = conversationId;
        this.skipFirst = skipFirst;
	}

	@Override
    public int getCount() {
		// Example: childPositions of size 3 with 1 removed child gives a count of 2.
		int removedCount = conversationData.getRemovedCount(conversationId);
		return childPositions.size() - removedCount;
	}

	@Override
    public boolean moveToPosition(int position) {
		boolean isMoved = false;
        // Make sure position isn't past the end of the cursor
        final int count = getCount();
        // Past the end, the position parks at count (the after-last slot); for example, position 2
        // with count 2 stores 2 and returns false.
        if (position >= count) {
            this.position = count;
            return false;
        }

        // Make sure position isn't before the beginning of the cursor
        if (position < 0) {
            this.position = -1;
            return false;
        }

		// onMove receives the previous position but only logs it.
		isMoved = onMove(this.position, position);

        // A failed move resets to before-first rather than keeping the old position.
        if (!isMoved) {
            this.position = -1;
            return false;
        }

        this.position = position;

        // currentId follows the row only when an id column is known.
        if (this.idColumn != -1) {
            this.currentId = getLong(this.idColumn);
        }

        return isMoved;
    }
	
	/**
	 * Returns the removed-child list of the first record whose groupPosition equals
	 * conversationId, or null when none matches.
	 */
	private ArrayList<Integer> findChildPositions(){
		ArrayList<Integer> removeChildPostionList = null;
		int size = conversationData.records.size();
		// find this conversation and get child positions which has been deleted
		for(int i =0 ;i<size ;i++){
			GroupCursor2.RemovedGroupRecord record = conversationData.records.get(i);
			if(record.groupPosition == conversationId){
				removeChildPostionList = record.removedChildPositions;
				break;
			}
		}
		return removeChildPostionList;
	}

    /**
     * Moves the underlying cursor to the row of the requested child position,
     * skipping children that have been removed from this conversation.
     *
     * @param oldPosition The previous cursor position.
     * @param newPosition The requested cursor position.
     * @return True if the move succeeds, else false.
     */
	@Override
	public boolean onMove(final int oldPosition, int newPosition) {
	    boolean isSuc = false;
	    if(MailSettings.verboseCharsetLog) {
	        Logger.debug("ConversationChildCursor", "----------------------------------------");
	        Logger.debug("ConversationChildCursor", String.format(Locale.US,
	                "onMove (old,new)=(%2d,%2d)", oldPosition, newPosition));
	        Logger.debug("ConversationChildCursor", "mSkipFirst>" + skipFirst);
	    }
	    if(childCursor != null) {
	        ArrayList<Integer> removeChildPostionList = findChildPositions();
            if(removeChildPostionList != null && removeChildPostionList.size() != 0) {
                // The requested index is adjusted against the removed list before it is looked up
                // in childPositions.
                newPosition = GroupCursor2.skipDeletedItems(newPosition, removeChildPostionList);
            } else if (removeChildPostionList == null) {
                Logger.warning("ConversationChildCursor", "removeChildPostionList is null");
            } else if(removeChildPostionList.size() == 0) {
                Logger.warning("ConversationChildCursor", "removeChildPostionList.size is 0");
            }
	        // newPosition must fall inside childPositions, or ArrayList.get throws
	        // IndexOutOfBoundsException.
	        int actual = childPositions.get(newPosition);
	        if(MailSettings.verboseCharsetLog) {
	            Logger.debug("ConversationChildCursor", String.format(Locale.US,
	                    "onMove (old,new)=(%2d,%2d) actual=%2d", oldPosition, newPosition, actual));
	        }    
            isSuc = childCursor.moveToPosition(actual);
	    }
		return isSuc;
	}

	@Override
    public boolean stopAccount(long accountId) {
		// Accepts any id and only resets position to -1; onMessageDeleted relies on this.
		position = -1;
		return true;
	}

	@Override
    public void addListener(MailServiceBase.PendingIdSet listener) {
	}
	@Override
    public void removeListener(MailServiceBase.PendingIdSet listener) {
		
	}
	@Override
    public void notifyListener(MailServiceBase.PendingIdSet listener) {
	}
	@Override
    public void clearPending() {
		
	}
	@Override
    public int getType(int col) {
		return childCursor.getType(col);
	}
	
	@Override
    public void close() {
		
	}
	@Override
    public void deactivate() {
		
	}
	@Override
    public void registerDataSetObserver(DataSetObserver observer) {
		
	}
	@Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

    @Override
    public void onMessageDeleted(long messageId) {
        // The message id is passed in as accountId; its value is ignored and the position is reset
        // to -1.
        stopAccount(messageId);
    }


}
