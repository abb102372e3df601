/*
 * Adapts the mail list fragment's list state to an expandable list whose group rows hold child
 * mails. It adds read-sequence and search arguments to the query URI, sorts case-insensitively,
 * and wires the expand, collapse, group-click and child-click listeners. It also turns a group row
 * into its child cursor. The fragment's currentTab field records the one expanded group: the
 * listeners update it, and getExpandedGroupPosition checks it against the list.
 */
package com.htc.android.mail;

import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.database.GroupCursor2;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.popup.widget.HtcExpandableListView;

class ExpandableMailListHelper extends MailListFragment.ListState {
	final MailListFragment owner;
	
	ExpandableMailListHelper(MailListFragment owner) {
		owner.super();
		this.owner = owner;}
	
	@Override
	public Uri getUri() {
		// A null base URI is returned as is, without any arguments.
		Uri assembledUri = super.getUri();
		if(assembledUri != null){
			Uri.Builder builder = assembledUri.buildUpon();
			// add arguments into URI
			if (readSequence.size()!=0 && assembledUri != null)
				builder.appendQueryParameter( "readSeq", readSequence.formatTimestamps());
			// The search statement is added only when a host exists, is in search mode and has
			// non-empty search text. The text is first converted by the fragment's
			// changePatternToSearchField.
			final MailListFragment.MailListHost scb = owner.callback;
			boolean placeholder = scb != null;
			if (placeholder) {
				placeholder &= scb.isSearchMode();
				if (placeholder) {
					final String ss= scb.getSearchText();
					placeholder &= ss!=null && !"".equals(ss);
					if (placeholder) {
						final String uesd= owner.changePatternToSearchField(ss);
						builder.appendQueryParameter("searchStatement",uesd);
					}
				}
			}
			assembledUri = builder.build();
		}
		return assembledUri;
	}	
	
	@Override
	public String buildSortOrder(String column, String direction) {
		// The result is also kept in sortOrder. For column "_subject" and direction "asc" it is
		// "_subject collate nocase asc, _internaldate desc", so ties are ordered by descending
		// internal date.
		sortOrder = column + " collate nocase " + direction + ", _internaldate desc";
		return sortOrder;
	}
	
	@Override
	 public void initSortMaps(Account account){
		// Both maps send positions 0 to 3 to themselves, so sort positions pass through unchanged
		// for every account.
		SparseIntArray sortMap = new SparseIntArray();
		sortMap.put(0, 0);
		sortMap.put(1, 1);
		sortMap.put(2, 2);
		sortMap.put(3, 3);
		sortPositions=sortMap;
		SparseIntArray altSortMap = new SparseIntArray();
		altSortMap.put(0, 0);
		altSortMap.put(1, 1);
		altSortMap.put(2, 2);
		altSortMap.put(3, 3);
		altSortPositions=altSortMap;
	}	
	
	
	@Override
	public int getExpandedGroupPosition(){
		if(listView == null)
			return -1;
		// check current active tab index
		if(!((HtcExpandableListView)listView).isGroupExpanded(owner.currentTab)){
			owner.currentTab = -1;
		}
		return owner.currentTab;
	}
	
	@Override
	public void checkAndCollapseGroup()
	{
		int expandedGroup = getExpandedGroupPosition();
		if (MailListFragment.DEBUG) Logger.info("MailList", "checkAndCollapseGroup>>" + expandedGroup);
		if (expandedGroup > -1)
		{
			HtcExpandableListView l= (HtcExpandableListView)getListView();
			if (l == null){
				return;
			}
			ExpandableListAdapter ela = l.getExpandableListAdapter();
			if (ela == null){
				return;
			}
			GroupCursor c = (GroupCursor)ela.getGroup(expandedGroup);
			if (c == null){
				return;
			}
			int selectedPos = c.getPosition();
			// getGroup hands back the adapter's shared group cursor, so its position is saved
			// first and restored after the child count is read.
			if (c.moveToPosition(expandedGroup)) {
				int currentExpandChildCount = ((GroupCursor2) c).getCurrentGroupChildCount();
				if (MailListFragment.DEBUG)
					Logger.info("MailList", "currentExpandChildCount>" + currentExpandChildCount);
				
				try {
					// A group with exactly one child is collapsed; larger groups stay open.
					if (currentExpandChildCount == 1) {
						l.collapseGroup(expandedGroup);
					}
					c.moveToPosition(selectedPos);
				} catch (Exception e) {
					// If collapsing fails, the mail list for the account is launched afresh and
					// the current activity is finished.
					long accountId = owner.account.getAccountId();
					final boolean debug = MailListFragment.DEBUG;
					if (debug) Logger.warn("MailList", "collapseGroup exception>>" + accountId + "," + e);
					e.printStackTrace();
					MailUtils.launchMailList(owner.getActivity(), accountId, false);
					owner.getActivity().finish();
				}
			}
		}
	}
	
	

	@Override
	public ListView getListView() {
		// The listeners and header are attached only on the call that first creates the list view,
		// while the vertical scroll bar is turned off on every call.
		if (listView == null) { 
			super.getListView();
			super.addHeaderView();
		    if (listView != null) {
		    	listView.setOnItemClickListener(null);
		    	listView.setFastScrollEnabled(false);
		    	// The cast assumes the base list state created an HtcExpandableListView.
		    	HtcExpandableListView list = (HtcExpandableListView)listView;
				list.setOnGroupExpandListener(new GroupExpandListener(this, list));
			
				list.setOnGroupCollapseListener(new GroupCollapseListener(this));
			
				list.setOnChildClickListener(new ChildClickListener(this));
			
				list.setOnGroupClickListener(new GroupClickListener(this));
				list.setOnItemClickListener(new MailListItemClickListener(this));
		    }
		}
	    if (listView != null)
	    	listView.setVerticalScrollBarEnabled(false);
		return listView;
	}

	@Override
	public Cursor wrapCursor(Cursor cursor) {
		
		int accountIndex = MailProviderContract.groupedAccountIndex;
		int groupIndex = MailProviderContract.groupedGroupIndex;
		
		if(!owner.mailbox.isSenderGrouped()){
			
			accountIndex = MailProviderContract.groupedRecipientsAccountIndex;
			groupIndex = MailProviderContract.groupedRecipientsGroupIndex;
		}
		
		// The cursor must be a GroupCursor2 positioned on a group row; that row's account id and
		// group name select the group's child cursor.
		long AccountID = cursor.getLong(accountIndex);
		String GroupName = cursor.getString(groupIndex);
		GroupCursor2 c = (GroupCursor2)cursor;
		return c.getChildCursor(AccountID,GroupName);
	}


	@Override
	public Uri getNotifyUri() {
		// Change notifications for this list arrive on the mailbox URI with "threadChildren"
		// appended.
		return Uri.withAppendedPath(MailUtils.getMailboxUri(owner.account.getAccountId(), owner
                .mailbox.getId()), "threadChildren");
	}
	
}
