/*
 * Handles a pick in the filter dialog. It maps the row to a filter value and always posts message
 * 6 with the dialog to the fragment's handler. Only when the filter changes does it save the
 * filter on the account and refresh the list.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class FilterDialogClickListener implements DialogInterface.OnClickListener{
	
	MailListFragment owner = null;

	FilterDialogClickListener(MailListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A lastMailPos of -1 means it was never set, so it is seeded from the saved filter before
		// the comparison.
		if (owner.lastMailPos == -1)
			owner.lastMailPos = owner.account.getFilterBy();
		
		int filter = owner.listState.getFilterByPosition(which);
		if (MailListFragment.DEBUG) Logger.debug("MailList", "filterDialogOnClickListener1>"+owner.lastMailPos+","+filter+ "," + which);
		owner.handler.obtainMessage(6, dialog).sendToTarget();
		
		if (owner.lastMailPos == filter) {
			if (MailListFragment.DEBUG) Logger.debug("MailList", "return by same filter index:"+filter);
			return;
		}
		owner.lastMailPos = filter;
		owner.account.setFilterBy(owner.lastMailPos);
		owner.account.save();
		owner.refreshMailList(owner.account);
	}
}
