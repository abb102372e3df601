package com.htc.android.mail;

import com.htc.lib1.popup.widget.bu;

/**
 * Picks the row view type for the list: only row 0 with "use more" on gets type 0.
 */
class ViewTypeResolver implements bu {
	MailListFragment owner = null;

	ViewTypeResolver(MailListFragment owner) {
		this.owner = owner;
	}

	@Override
	public int a(int position) {
		// The first row gets its own view type while "use more" is on
		if (owner.listState != null && owner.listState.isUseMore && position == 0)
			return 0;
		else
			return 1;
	}
}
