/*
 * Opens the mail behind a tapped child row of the grouped mail list. It passes the child position
 * and the row's message id to the fragment's mail-item click handler.
 */
package com.htc.android.mail;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;

import com.htc.android.mail.provider.MailProviderContract;

class ChildClickListener implements ExpandableListView.OnChildClickListener{
	
	final ExpandableMailListHelper owner;
	
	ChildClickListener(ExpandableMailListHelper owner) {this.owner = owner;}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (MailListFragment.DEBUG)
			Logger.debug("MailList", "onChildClick>" + groupPosition + ", "
					+ childPosition + "," + id);

		// Get message id
		int messageIdIndex = MailProviderContract.groupedMessageIdIndex;
		int mailboxIdIndex = MailProviderContract.groupedMailboxIdIndex;
		// The cursor columns differ when the mailbox groups by recipients rather than by sender,
		// so the index pair is swapped.
		if (!owner.owner.mailbox.isSenderGrouped()) {
			messageIdIndex = MailProviderContract.groupedRecipientsMessageIdIndex;
			mailboxIdIndex = MailProviderContract.groupedRecipientsMailboxIdIndex;
		}
		// Reads from the tapped child's row of the adapter.
		Cursor child = (Cursor) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		long messageId = child.getLong(messageIdIndex);
		// Handle mail item click
		owner.owner.onMailItemClick(childPosition, messageId, 
				owner.owner.listState);
		// Returning true marks the click as handled, so the list view does no default handling of
		// its own.
		return true;
	}

}
