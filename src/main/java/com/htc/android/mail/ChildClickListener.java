package com.htc.android.mail;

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
		// Recipient-grouped mailboxes use their own column indexes.
		if (!owner.owner.mailbox.isSenderGrouped()) {
			messageIdIndex = MailProviderContract.groupedRecipientsMessageIdIndex;
			mailboxIdIndex = MailProviderContract.groupedRecipientsMailboxIdIndex;
		}
		// Reads from the list state's current cursor at its present position; childPosition is not
		// used to move it.
		long messageId = owner.owner.listState.cursor.getLong(messageIdIndex);
		// Handle mail item click
		owner.owner.onMailItemClick(childPosition, messageId, 
				owner.owner.listState);
		// Returning true marks the click handled so the default child handling does not run.
		return true;
	}

}
