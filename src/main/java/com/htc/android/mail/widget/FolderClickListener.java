/*
 * Handles clicks on folder views in an account list row by reading the mailbox id from the view's
 * tag and asking RequestController to select that mailbox.
 */
package com.htc.android.mail.widget;

import android.view.View;

import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;

class FolderClickListener implements View.OnClickListener {

	final AccountListItem owner;

	FolderClickListener(AccountListItem context) {
		owner = context;
	}

	@Override
	public void onClick(View view) {
		final Long id = ((Long)view.getTag()).longValue();
		// Only a view whose id is R.id.folder triggers a selection; other views sharing this
		// listener are ignored.
		if(null != view && R.id.folder == view.getId()) {
			RequestController.getInstance(owner.context).selectMailbox(id.longValue(), -1L);
		}
	}
}
