/*
 * Tells the list each row's divider style: 1 for a receiver row followed by another receiver or
 * the end, 0 for headers and for receiver rows directly above a header.
 */
package com.htc.android.mail.accountsettings;

import com.htc.lib1.popup.widget.ItemViewTypeProvider;

class SeparatorController implements ItemViewTypeProvider
{
	final ContactListFragment.ReceiverListAdapter adapter;
	
	SeparatorController(ContactListFragment.ReceiverListAdapter a)
	{
		adapter = a;
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position) != 0 && (position + 1 >= adapter.getCount() || adapter.getItemViewType(position + 1) != 0) ? 1 : 0;
	}
};
