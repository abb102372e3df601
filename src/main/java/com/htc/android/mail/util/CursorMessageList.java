/*
 * Backs a message list with a plain cursor that has one row per message and no grouping. The query
 * returns id, read and account columns, and the result is wrapped in an ExcludingCursor. Lookups
 * by message id walk the shared messageCursor row by row, resetting it to position -1 first so
 * each scan starts at the top.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.database.ExcludingCursor;
import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;

public class CursorMessageList extends AbsMessageList {
    public CursorMessageList(Context context, Uri uri, String folderName, String sortField, long mailboxId, long accountId,
            String groupValue, MessageListListener callback, long locateMessageId, boolean tryScrollPosition,
            ActivityCallback activityCallback, boolean queryAll) {
        super(context, uri, folderName, sortField, mailboxId, accountId, groupValue, callback, locateMessageId,
                tryScrollPosition, activityCallback, queryAll);
    }

    /**
     * Later reads rely on this column order: index 0 is the message id and index 2 the account id.
     */
    private interface Projection {
        String[] PROJECTION = new String[] {
                "messages._id as _id",
                "messages._read",
                "messages._account",
		};
    }
    @Override
    protected String[] getProjection() {
        return Projection.PROJECTION;
    }

    @Override
    protected Uri getQueryUri() {
        // Falls back to the provider's message-id URI when no URI was given.
        return LoadMessageListRunnable.buildUnreadUri(uri == null? MailProviderContract.messageIds : uri, callback, mailboxId);
    }

    @Override
    protected GroupCursor wrapCursor(Cursor c) {
        ExcludingCursor messageCursor = null;
        // A null query result passes through as null rather than as an empty wrapper.
        if(c == null) return null;
        messageCursor = new ExcludingCursor(c);
        messageCursor.prepare();
        return messageCursor;
    }

	@Override
	public int findPositionByGroup(long accountId, String groupValue) {
        throw new Error(" MessageList does need to support getMessageListInfo(long accountId, String currentGroup). (Theoretically we can support this, but then we need to query one more Group column, we don't want to do this now)");
    }

	@Override
	public int findPositionByMessageId(long messageId) {
		// Returns the row index of the first row whose id matches, or -1 if no row does; i counts
		// rows from 0 because the scan starts before the first row, so a match on the third row
		// returns 2.
		int result = -1;
        int i = 0;
		messageCursor.moveToPosition(-1);
		while (messageCursor.moveToNext()) {
			long id  = messageCursor.getLong(0);
			if (messageId == id) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}

	@Override
	public MessageListInfo getGroupInfo(int position) {
		MessageListInfo mailListInfo = null;
		// Before the list has started, the info comes from the list's own mailbox, account and
		// group; after that it comes from the id and account columns of the row at position, and
		// it is null when position is out of range.
		if (!isStarted()) {
			mailListInfo = new MessageListInfo(position, mailboxId, accountId,
					groupValue);
		} else {
		    boolean moveToPosition = messageCursor.moveToPosition(position);
			if (moveToPosition) {
				mailListInfo = new MessageListInfo(position, 
						messageCursor.getLong(0),
						messageCursor
								.getLong(2), null);
			} else {
				if (MailSettings.debugLog)
					Logger.log("MessageList",
							"getMailListInfo() is null, positon = " + position);
			}
		}
		return mailListInfo;
	}

	@Override
	protected ArrayList<MailMessage> findMailsForDelete(long messageId,
			long accountId, String groupValue) {
		ArrayList<MailMessage> deleteList = null;
		// Requires a cursor and a non-null groupValue; each matching row adds one message, and an
		// empty list becomes null.
		if (null != messageCursor && groupValue != null) {
			deleteList = new ArrayList<MailMessage>();
			messageCursor.moveToPosition(-1);
			while (messageCursor.moveToNext()) {
				long id = messageCursor.getLong(0);
                if (messageId == id) {
                	MailMessage msg = new MailMessage(id);
                    deleteList.add(msg);
                }
            }
			if (0 >= deleteList.size()) {
	            deleteList = null;
	        }
		}
		return deleteList;
	}

	@Override
	public boolean isGroupInCursor(MessageListInfo info, GroupCursor cursor) {
		boolean result = false;
		// Scans the cursor passed in, not the list's own, and leaves that cursor moved.
		if (null != info && null != cursor) { 
		    cursor.moveToPosition(-1);
		    while(cursor.moveToNext()) {
		    	long messageId = cursor
						.getLong(0);
				if (info.messageId == messageId) {
					result = true;
					break;
				}
		    }
		}
		
		return result;
	}
}
