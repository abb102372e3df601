/*
 * Supplies the plain mail list view, creating it through the base list state and adding its header
 * only on the first request.
 */
package com.htc.android.mail;

import android.widget.ListView;

class ListViewAccessor extends MailListFragment.ListState {
	final MailListFragment owner;
	
	ListViewAccessor(MailListFragment owner) {
		owner.super();
		this.owner = owner;
	}
	
	@Override
	public ListView getListView(){
		if(listView == null){
			super.getListView();
			super.addHeaderView();
		}
		return listView;
	}
}
