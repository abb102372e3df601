/*
 * Message list whose rows are groups, each with a pseudo group id, message id, read flag, account
 * and group value. Lookups scan the shown cursor from the start and leave its position moved.
 * Deletion and missing-group checks match rows by message id or by account and group.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.database.GroupCursor2;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;

public class GroupList extends AbsMessageList{
	/**
	 * Column order fixes the indexes used below: 1 is the message id, 3 the account and 4 the
	 * group.
	 */
	private interface GroupProjection {
		public static final String[] COLUMNS = new String[] {
			"messages._groupPseudo as _id",
			"messages._id as _messageId",
			"messages._read",
			"messages._account",
			"messages._group"
		};
	};
	public GroupList(Context context, Uri uri, String where, String sortOrder,
			long id, long m, String groupValue, MessageListListener listener,
			long mStartMailboxId, boolean isMailSupportGroup,
			ActivityCallback mailListCallback, boolean isAllMessage) {
		super(context, uri, where, sortOrder, id, m, groupValue, listener, mStartMailboxId, isMailSupportGroup,
				mailListCallback, isAllMessage);
	}
	
	@Override
    public int findPositionByMessageId(long messageId) {
        int position = 0;

        // Linear scan that returns the index of the first row with this message id, or -1; it
        // needs a shown cursor.
        messageCursor.moveToPosition(-1);
        while (messageCursor.moveToNext()) {
            if (messageId == messageCursor.getLong(1)) {
                return position;
            }

            position++;
        }

        return -1;
    }

    @Override
    public int findPositionByGroup(long accountId, String groupValue) {
        int position = 0;

        messageCursor.moveToPosition(-1);
        while (messageCursor.moveToNext()) {
            String g = messageCursor.getString(4);
            long a = messageCursor.getLong(3);

            // A row with a null group is skipped, as in isGroupInCursor.
            if (a == accountId && g != null && g.equals(groupValue)) {
                return position;
            }

            position++;
        }

        return -1;
    }

    @Override
    protected Uri getQueryUri()
    {
        // Without a list URI, queries the message-ids URI; unread URIs gain a read sequence and a
        // message filter from buildUnreadUri.
        return LoadMessageListRunnable.buildUnreadUri(uri == null ?
                    MailProviderContract.MESSAGE_IDS_URI : uri, callback, mailboxId);
    }

    @Override
    protected GroupCursor wrapCursor(Cursor c)
    {
        return c == null ? null : new GroupCursor2(c);
    }

    @Override
    public MessageListInfo getGroupInfo(int p) {
        MessageListInfo m = null;
        // Before start no cursor exists yet, so the info is built from the constructor's values;
        // after start, a position past the end gives null.
        if(!isStarted())
            m = new MessageListInfo(p, mailboxId, accountId, groupValue);
        else if (messageCursor.moveToPosition(p)) {
            m = new MessageListInfo(
                        p,
                        messageCursor.getLong(1),
                        messageCursor.getLong(3),
                        messageCursor.getString(4));
        } else {
            if (DebugFlags.debugLog) Logger.info("GroupList", "getMailListInfo() is null, positon = " + p);
        }

        return m;
    }

    @Override
    protected ArrayList<MailMessage> findMailsForDelete(long messageId,
            long accountId, String groupValue) {
        if(messageCursor == null || groupValue == null)
            return null;

        ArrayList<MailMessage> mails = new ArrayList<MailMessage>();
        messageCursor.moveToPosition(-1);
        while (messageCursor.moveToNext()) {
            long mId = messageCursor.getLong(1);
            long mAccId = messageCursor.getLong(3);
            String mGroup = messageCursor.getString(4);

            // A row matches by message id alone, or by the same account and group; with no matches
            // the result is null, so deleteMatchingMails does nothing.
            if(messageId == mId
                    || (accountId == mAccId && groupValue.equals(mGroup))) {
                mails.add(new MailMessage(mId, mAccId, mGroup));
            }
        }

        if(!(mails.size() > 0)) {
            mails = null;
        }

        return mails;
    }

    @Override
    public boolean isGroupInCursor(MessageListInfo m, GroupCursor c) {
        boolean rlt = false;
        if (m != null && c != null) {
            long a;
            String g;
            c.moveToPosition(-1);
            while(c.moveToNext()) {
                a = c.getLong(3);
                g = c.getString(4);
                // Rows with a null group never match, so an info with a null group name is never
                // found.
                if (m.accountId == a && g != null && g.equals(m.groupName)) {
                    rlt = true;
                    break;
                }
            }
        }

        return rlt;
    }

    @Override
    protected String[] getProjection() {
        return GroupProjection.COLUMNS;
    }
}
